/*
 * The sensor's wear time is about to run out; remainingMinutes is the time left.
 */
package com.renlalio.trident.app.frameworks.alarms.events

class AMSensorEndingEvent(val remainingMinutes: Int) : AMEvent()
