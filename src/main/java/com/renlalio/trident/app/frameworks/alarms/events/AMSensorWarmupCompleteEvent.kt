/*
 * The sensor finished its warm-up and gives readings.
 */
package com.renlalio.trident.app.frameworks.alarms.events

class AMSensorWarmupCompleteEvent : AMEvent()
