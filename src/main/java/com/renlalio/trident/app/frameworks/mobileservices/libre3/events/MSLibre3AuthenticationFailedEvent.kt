/*
 * The secure link to the sensor could not be authenticated.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3AuthenticationFailedEvent : MSLibre3Event()
