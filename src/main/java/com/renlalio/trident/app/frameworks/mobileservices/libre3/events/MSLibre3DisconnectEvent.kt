/*
 * The link to the sensor dropped.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3DisconnectEvent(val serialNumber: String) : MSLibre3Event()
