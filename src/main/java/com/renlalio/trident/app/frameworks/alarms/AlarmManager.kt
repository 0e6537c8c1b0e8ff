package com.renlalio.trident.app.frameworks.alarms

import android.os.Handler
import android.os.Looper
import app.glucose2.Trend
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.database.managers.AlarmMapIndex
import com.renlalio.trident.app.database.managers.AlarmState
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmNotifyEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmReset
import com.renlalio.trident.app.frameworks.alarms.events.AMNoMeasurementEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndedEvent
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType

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
        val index = stateIndex(alarmType) ?: return
        val map = alarmStateMap ?: return
        if (index.rawValue < map.size && map[index.rawValue].toInt() != AlarmState.ALARM_STATE_INACTIVE.rawValue) {
            map[index.rawValue] = AlarmState.ALARM_STATE_DISMISSED.rawValue.toByte()
            alarmStateChangedFlag = true
        }
    }

    /** True while the engine takes part in the event flow (see subscribeEvents). */
    private var subscribed = false

    /** The engine judges each realtime reading the sensor sends, and notifies the sensor's end. */
    fun subscribeEvents() {
        subscribed = true
        Bootstrapper.eventBus.registerEvent(RECEIVER_ID_ALARM_MANAGER, MSLibre3RealtimeReadingEvent::class.java, false) {
            onReading(it)
        }
        Bootstrapper.eventBus.registerEvent(RECEIVER_ID_ALARM_MANAGER, AMSensorEndedEvent::class.java, false) {
            onSensorEnded()
        }
    }

    fun unSubscribeEvents() {
        subscribed = false
        Bootstrapper.eventBus.unRegisterReceiver(RECEIVER_ID_ALARM_MANAGER)
        handler.removeCallbacks(signalLossCheck)
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** The life count of the last reading, for a signal loss alarm raised after it. */
    private var lastLifeCount = 0

    private val signalLossCheck = Runnable { onSignalLoss() }

    private fun state(index: AlarmMapIndex) = alarmStateMap!![index.rawValue].toInt()

    /** The state map entry of an alarm by the engine's code; null for codes without one. */
    private fun stateIndex(alarmType: Int) = when (alarmType) {
        1 -> AlarmMapIndex.MAP_INDEX_LOW_ALARM
        2 -> AlarmMapIndex.MAP_INDEX_FIXED_LOW_ALARM
        3 -> AlarmMapIndex.MAP_INDEX_HIGH_ALARM
        4 -> AlarmMapIndex.MAP_INDEX_SIGNAL_LOSS_ALARM
        else -> null
    }

    /** Sets an alarm's state; the episode flag follows the alarms now present. */
    private fun setState(index: AlarmMapIndex, state: AlarmState) {
        alarmStateMap!![index.rawValue] = state.rawValue.toByte()
        alarmStateMap!![AlarmMapIndex.MAP_INDEX_EPISODE_START_FLAG.rawValue] = getAlarmPresentFlag().toByte()
        alarmStateChangedFlag = true
    }

    private fun config(alarmId: Int): AlarmConfig? = alarmConfigs.firstOrNull { it.alarmType == alarmId && it.enabled == true }

    /**
     * Checks a reading against the alarm settings (thresholds in mg/dL): an alarm whose condition
     * starts is presented and notified, one whose condition is over is cleared (AMAlarmReset); a
     * dismissed alarm stays quiet until its condition is over. Signal loss is cleared by any
     * reading, and is checked again SIGNAL_LOSS_MINUTES after it.
     */
    private fun onReading(event: MSLibre3RealtimeReadingEvent) {
        resetEngine()
        if (alarmStateMap == null) alarmStateMap = ByteArray(AlarmMapIndex.values().size)
        alarmStateChangedFlag = false
        lastLifeCount = event.lifeCount
        val cleared = mutableListOf<Int>()
        val notify = mutableListOf<Pair<GlucoseNotificationType, Int>>()
        fun check(type: GlucoseNotificationType, active: Boolean) {
            val index = stateIndex(type.toAlarmEngineConstant())!!
            val inactive = state(index) == AlarmState.ALARM_STATE_INACTIVE.rawValue
            if (active && inactive) {
                setState(index, AlarmState.ALARM_STATE_PRESENTED)
                notify += type to type.toAlarmEngineConstant()
            } else if (!active && !inactive) {
                setState(index, AlarmState.ALARM_STATE_INACTIVE)
                cleared += type.toAlarmEngineConstant()
            }
        }
        val value = event.valueMgDl
        check(GlucoseNotificationType.FIX_LOW_GLUCOSE, config(2)?.threshold?.let { value < it } ?: false)
        check(GlucoseNotificationType.LOW_GLUCOSE, config(1)?.threshold?.let { value < it } ?: false)
        check(GlucoseNotificationType.HIGH_GLUCOSE, config(3)?.threshold?.let { value > it } ?: false)
        check(GlucoseNotificationType.SIGNAL_LOSS, false)

        if (cleared.isNotEmpty()) Bootstrapper.eventBus.sendEvent(AMAlarmReset(cleared))
        val trend = Trend.fromRawValue(event.trend) ?: Trend.NOT_DETERMINED
        notify.forEach { (type, alarmId) ->
            Bootstrapper.eventBus.sendEvent(
                AMAlarmNotifyEvent(type.serializedValue, alarmId, value, trend, AppClock.getCurrentTime(),
                    event.lifeCount, event.isActionable, event.dqFlag)
            )
        }
        handler.removeCallbacks(signalLossCheck)
        handler.postDelayed(signalLossCheck, SIGNAL_LOSS_MINUTES * 60_000L)
    }

    /**
     * No reading came for SIGNAL_LOSS_MINUTES: the missing reading is reported and, with the
     * signal loss alarm on, the alarm is presented at the first signal loss level.
     */
    private fun onSignalLoss() {
        val now = AppClock.getCurrentTime()
        Bootstrapper.eventBus.sendEvent(AMNoMeasurementEvent(now, GlucoseNotificationType.SIGNAL_LOSS.serializedValue))
        if (config(4) == null || state(AlarmMapIndex.MAP_INDEX_SIGNAL_LOSS_ALARM) != AlarmState.ALARM_STATE_INACTIVE.rawValue) return
        setState(AlarmMapIndex.MAP_INDEX_SIGNAL_LOSS_ALARM, AlarmState.ALARM_STATE_PRESENTED)
        Bootstrapper.eventBus.sendEvent(
            AMAlarmNotifyEvent(GlucoseNotificationType.SIGNAL_LOSS.serializedValue, 4, SIGNAL_LOSS_MINUTES.toDouble(),
                Trend.NOT_DETERMINED, now, lastLifeCount, true, 0)
        )
    }

    /** The sensor's session is over: no signal loss follows, and the sensor ended alarm is notified. */
    private fun onSensorEnded() {
        handler.removeCallbacks(signalLossCheck)
        val type = GlucoseNotificationType.SENSOR_ENDED
        Bootstrapper.eventBus.sendEvent(
            AMAlarmNotifyEvent(type.serializedValue, type.toAlarmEngineConstant(), 0.0, Trend.NOT_DETERMINED,
                AppClock.getCurrentTime(), lastLifeCount, true, 0)
        )
    }

    /** Picks up the alarm settings again when the engine carries on after a pause. */
    fun resume() {
        resetEngine()
    }

    /** True while the engine takes part in the event flow. */
    fun isMonitorRunning(): Boolean = subscribed

    companion object {
        private const val RECEIVER_ID_ALARM_MANAGER = "RECEIVER_ID_ALARM_MANAGER"

        /** Minutes without a reading before signal loss: the first signal loss level (20). */
        const val SIGNAL_LOSS_MINUTES = 20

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
