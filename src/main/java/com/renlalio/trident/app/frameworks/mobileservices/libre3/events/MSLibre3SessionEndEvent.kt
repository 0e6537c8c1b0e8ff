/*
 * The sensor's session ended.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3SessionEndEvent : MSLibre3Event()
