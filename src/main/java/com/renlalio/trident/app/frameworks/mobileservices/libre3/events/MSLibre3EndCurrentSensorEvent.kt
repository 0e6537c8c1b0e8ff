/*
 * Asks for the current sensor to be ended (sent by the app when the user replaces the sensor).
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3EndCurrentSensorEvent : MSLibre3Event()
