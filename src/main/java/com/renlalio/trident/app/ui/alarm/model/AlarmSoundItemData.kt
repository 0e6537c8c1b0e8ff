package com.renlalio.trident.app.ui.alarm.model

import java.util.concurrent.atomic.AtomicBoolean

/** One tone of the alarm sound list: its name, its index in the tone list and whether it is the one chosen. */
class AlarmSoundItemData {
    private var alarmSoundName: String = ""
    private var alarmSoundIndex: Int = 0
    val isSelected = AtomicBoolean(false)

    fun getAlarmSoundName(): String = alarmSoundName

    fun setAlarmSoundName(name: String) {
        alarmSoundName = name
    }

    fun getAlarmSoundIndex(): Int = alarmSoundIndex

    fun setAlarmSoundIndex(index: Int) {
        alarmSoundIndex = index
    }
}
