package com.renlalio.trident.app.frameworks.alarms

import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.database.managers.AlarmMapIndex
import com.renlalio.trident.app.database.managers.AlarmState
import com.renlalio.trident.app.startup.Bootstrapper

/** The glucose alarm engine: checks readings against the alarm settings. */
class AlarmManager {
    /** The alarm settings the engine works with, as last loaded. */
    var alarmConfigs: List<AlarmConfig> = emptyList()
        private set

    /** The engine's state per alarm, indexed as AlarmMapIndex; null until the engine has run. */
    var alarmStateMap: ByteArray? = null

    /** The glucose threshold last set from the alarm setup, in the unit the user sees. */
    var glucoseValue: Float? = null
        private set

    fun setGlucoseValue(value: Float) {
        glucoseValue = value
    }

    /** True when the engine's last run changed the state of an alarm. */
    var alarmStateChangedFlag: Boolean = false

    /** Reloads the alarm settings, e.g. after the glucose unit changed. */
    fun resetEngine() {
        alarmConfigs = AppConfig.retrieveAlarmConfigAll()
    }

    /** The episode start flag held in the state map (low byte); 0 without a map. */
    fun getEpisodeFlag(): Int =
        alarmStateMap?.getOrNull(AlarmMapIndex.MAP_INDEX_EPISODE_START_FLAG.rawValue)?.toInt()?.and(0xFF) ?: 0

    /**
     * One bit per alarm that is not inactive in the state map, in the reading flags' layout:
     * 1 low, 2 high, 4 fixed low, 8 signal loss.
     */
    fun getAlarmPresentFlag(): Int {
        val map = alarmStateMap ?: return 0
        fun active(index: AlarmMapIndex) =
            (map.getOrNull(index.rawValue)?.toInt() ?: AlarmState.ALARM_STATE_INACTIVE.rawValue) != AlarmState.ALARM_STATE_INACTIVE.rawValue
        var flag = 0
        if (active(AlarmMapIndex.MAP_INDEX_LOW_ALARM)) flag = flag or 1
        if (active(AlarmMapIndex.MAP_INDEX_HIGH_ALARM)) flag = flag or 2
        if (active(AlarmMapIndex.MAP_INDEX_FIXED_LOW_ALARM)) flag = flag or 4
        if (active(AlarmMapIndex.MAP_INDEX_SIGNAL_LOSS_ALARM)) flag = flag or 8
        return flag
    }

    /**
     * Marks an active alarm as dismissed by the user. alarmType is the engine's code: 1 low,
     * 2 fixed low, 3 high, 4 signal loss; other codes (e.g. 6 sensor ended) have no state entry.
     */
    fun dismissAlarm(alarmType: Int) {
        val index = when (alarmType) {
            1 -> AlarmMapIndex.MAP_INDEX_LOW_ALARM
            2 -> AlarmMapIndex.MAP_INDEX_FIXED_LOW_ALARM
            3 -> AlarmMapIndex.MAP_INDEX_HIGH_ALARM
            4 -> AlarmMapIndex.MAP_INDEX_SIGNAL_LOSS_ALARM
            else -> return
        }
        val map = alarmStateMap ?: return
        if (index.rawValue < map.size && map[index.rawValue].toInt() != AlarmState.ALARM_STATE_INACTIVE.rawValue) {
            map[index.rawValue] = AlarmState.ALARM_STATE_DISMISSED.rawValue.toByte()
            alarmStateChangedFlag = true
        }
    }

    /** True while the engine takes part in the event flow (see subscribeEvents). */
    private var subscribed = false

    fun subscribeEvents() {
        subscribed = true
    }

    fun unSubscribeEvents() {
        subscribed = false
    }

    /** Picks up the alarm settings again when the engine carries on after a pause. */
    fun resume() {
        resetEngine()
    }

    /** True while the engine takes part in the event flow. */
    fun isMonitorRunning(): Boolean = subscribed

    companion object {
        /** The app's one engine, held by Bootstrapper. */
        @JvmStatic
        fun getInstance(): AlarmManager = Bootstrapper.alarmManager

        /** The alarm settings may have changed (e.g. a new account): the engine loads them again. */
        @JvmStatic
        fun addAppEventForAlarmConfigChange() {
            getInstance().resetEngine()
        }
    }
}
