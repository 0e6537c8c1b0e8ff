package com.renlalio.trident.app.ui.alarm.model

/**
 * Sent on the event bus when an alarm configuration changes, so the alarm engine reloads it.
 * The code names the alarm: low 1, fixed low 2, high 3, signal loss 4.
 */
class CFAlarmConfigModifiedEvent(val alarmCode: Int)
