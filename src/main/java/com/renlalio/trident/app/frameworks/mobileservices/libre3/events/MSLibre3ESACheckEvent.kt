/*
 * The sensor runs an early signal attenuation check and gives no readings for the minutes left.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3ESACheckEvent(val serialNumber: String, val remainingDurationMinutes: Int) : MSLibre3Event()
