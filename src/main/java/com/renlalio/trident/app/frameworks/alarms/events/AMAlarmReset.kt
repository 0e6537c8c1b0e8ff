/*
 * The engine cleared alarms, each given by its alarm id: 1 low, 2 fixed low, 3 high, 4 signal loss.
 */
package com.renlalio.trident.app.frameworks.alarms.events

class AMAlarmReset(val clearedAlarms: List<Int>) : AMEvent()
