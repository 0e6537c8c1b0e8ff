/*
 * The phone's Bluetooth was switched on or off.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3DeviceBLEStateChangeEvent(val isBleStateOn: Boolean) : MSLibre3Event()
