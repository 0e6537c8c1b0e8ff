/*
 * The wear time left on the sensor changed; remainingWearDuration is in minutes.
 */
package com.renlalio.trident.app.frameworks.alarms.events

class AMSensorWearDurationUpdateEvent(val remainingWearDuration: Int) : AMEvent()
