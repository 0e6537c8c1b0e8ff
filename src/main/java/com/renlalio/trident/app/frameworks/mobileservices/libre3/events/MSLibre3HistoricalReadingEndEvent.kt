/*
 * The sensor has sent every historic reading it had to send.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3HistoricalReadingEndEvent : MSLibre3Event()
