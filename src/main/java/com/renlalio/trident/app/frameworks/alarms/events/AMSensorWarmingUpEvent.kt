/*
 * The sensor is warming up; remainingMinutes counts down to 0, when readings start.
 */
package com.renlalio.trident.app.frameworks.alarms.events

class AMSensorWarmingUpEvent(val remainingMinutes: Int) : AMEvent()
