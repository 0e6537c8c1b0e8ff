/*
 * Works out which conditions stop glucose alarms from reaching the user and reports them in two
 * forms. verifyAlarmsPermissions runs a fixed sequence of private checks and collects the
 * failures; each check returns an AlarmConditionFailure, or null when it passes.
 * getFailedAlarmConditions strips the Success marker from that list. getAlarmUnavailableStatus
 * instead wraps each check's result, pass or fail, in an AlarmUnavailableCondition and adds
 * per-channel buckets for all four alarm channels. Channel, DND and sound checks go through the
 * injected notificationUtils, while the sensor checks read lastGlucoseReadingEvent, which is only
 * read here and must be assigned from outside.
 */
package com.renlalio.trident.app.core.alarms

import android.app.Application

import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.core.alarms.model.AlarmUnavailableCondition
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.IAppConfig
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.alarms.events.AMNoMeasurementEvent
import com.renlalio.trident.app.frameworks.eventbus.Event
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3ESACheckEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent
import com.renlalio.trident.app.repository.SensorBaseRepository
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.AuFailureListUtils
import com.renlalio.trident.app.util.BluetoothUtils
import com.renlalio.trident.app.util.PermissionUtils
import com.renlalio.trident.app.util.Reflection
import com.renlalio.trident.app.util.SensorEventUtil
import com.freestylelibre3.app.es.R

import app.glucose2.AlarmType
import bootstrap.BootstrapCommon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A default is evaluated at construction whenever its argument is omitted, so a default-built
 * handler reads TridentMainApplication and Bootstrapper at that moment; callers can pass their own
 * instances instead.
 */
class AlarmPermissionHandler(private val notificationUtils: Reflection,
                             private val appConfig: IAppConfig = AppConfig,
                             private val application: Application = TridentMainApplication.getInstance(),
                             private val sensorEventUtil: SensorEventUtil = Bootstrapper.getSensorEventUtil(),
                             ) {
    private val TAG = AlarmPermissionHandler::class.java.name

    companion object {
        /**
         * The four alarm channel IDs the bucket builders iterate, in this order.
         * verifyHighRiskNotificationChannels and getAlarmUnavailableStatus repeat the same strings
         * as literals, so a renamed channel must change in every place.
         */
        private val NotificationChannelIds: List<String> = listOf(
                "High Glucose Notification Channel ID", "Low Glucose Notification Channel ID",
                "Fixed Low Notification Channel ID", "Signal Loss Notification Channel ID"
        )
    }

    /**
     * Latest reading event, assigned from outside this class. verifySensorSignalLoss and
     * verifyDQStatus inspect its type, and when it is null both checks pass.
     */
    var lastGlucoseReadingEvent: Event?= null
    /**
     * Records for every channel in NotificationChannelIds whether it is enabled, taken as the
     * negation of isChannelDisabled. Each bucket therefore holds four entries, whether or not the
     * matching alarm is configured.
     */
    private fun getChannelEnableBucket(): AlarmUnavailableCondition.ChannelEnabledBucket {
        val channelEnablesBucket = AlarmUnavailableCondition.ChannelEnabledBucket()
        for (channelId in NotificationChannelIds) {
            val channelEnabled = notificationUtils.isChannelDisabled(channelId).not() // Reverse check
            channelEnablesBucket.addChannelEnabled(AlarmUnavailableCondition.ChannelEnabled(channelId, channelEnabled))
        }
        return channelEnablesBucket
    }
    /**
     * Same per-channel pattern: an entry is true when isChannelNotSetUrgent returned false for
     * that channel.
     */
    private fun getChannelImportanceSetUrgentBucket(): AlarmUnavailableCondition.ChannelImportanceSetUrgentBucket {
        val channelImportanceSetUrgentBucket = AlarmUnavailableCondition.ChannelImportanceSetUrgentBucket()
        for (channelId in NotificationChannelIds) {
            val channelSetUrgent = notificationUtils.isChannelNotSetUrgent(channelId).not()
            channelImportanceSetUrgentBucket.addChannelSetUrgent(
                    AlarmUnavailableCondition.ChannelImportanceSetUrgent(channelId, channelSetUrgent))
        }
        return channelImportanceSetUrgentBucket
    }
    /**
     * An entry is true when isChannelLockScreenHidden returned false for that channel.
     */
    private fun getChannelLockScreenBucket(): AlarmUnavailableCondition.ChannelLockScreenBucket {
        val channelLockScreenBucket = AlarmUnavailableCondition.ChannelLockScreenBucket()
        for (channelId in NotificationChannelIds) {
            val channelLockScreenSet = notificationUtils.isChannelLockScreenHidden(channelId).not()
            channelLockScreenBucket.addChannelLockScreen(
                    AlarmUnavailableCondition.ChannelLockScreen(channelId, channelLockScreenSet))
        }
        return channelLockScreenBucket
    }
    /**
     * An entry is true when isChannelSoundOff returned false for that channel.
     */
    private fun getChannelSoundOnBucket(): AlarmUnavailableCondition.ChannelSoundOnBucket {
        val buket = AlarmUnavailableCondition.ChannelSoundOnBucket()
        for (channelId in NotificationChannelIds) {
            val channelSoundOn = notificationUtils.isChannelSoundOff(channelId).not()
            buket.addChannelSound(AlarmUnavailableCondition.ChannelSoundOn(channelId, channelSoundOn))
        }
        return buket
    }
    /**
     * Fails when the app is not exempt from battery optimization, with a message read from string
     * resources.
     */
    private fun verifyBatteryOptimizationIgnored(): AlarmConditionFailure? {
        if (!PermissionUtils.isIgnoringBatteryOptimizations) {
            return AlarmConditionFailure.BatteryOptimizationFailed(application.getString(R.string.battery_optimization_turn_off),
                1006)
        }
        return null
    }
    private fun verifyBluetoothEnabled(): AlarmConditionFailure? {
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return AlarmConditionFailure.BluetoothFailed(application.getString(R.string.enable_bluetooth_msg_2),
                1004)
        }
        return null
    }

    /**
     * All three notificationUtils queries run before the test, and any single true result fails
     * the channel. The failure carries the channel ID and the app name.
     */
    private fun verifyChannelHighImportanceRules(channelId: String): AlarmConditionFailure? {
        val silentSoundChannel = notificationUtils.isChannelDisabled(channelId)

        val channelNotSetUrgent = notificationUtils.isChannelNotSetUrgent(channelId)
        val channelLockScreenHidden = notificationUtils.isChannelLockScreenHidden(channelId)

        if (silentSoundChannel || channelNotSetUrgent || channelLockScreenHidden) {
            return AlarmConditionFailure.NotificationChannelFailed(
                    channelId, AuFailureListUtils.getAppName(application))
        }
        return null
    }
    private fun verifyDQStatus(): AlarmConditionFailure? {
        // Data quality is judged only when signal-loss reporting is not suppressed and a sensor is
        // paired; otherwise the check passes.
        if (!sensorEventUtil.isSignalLossSuppressed() && sensorEventUtil.isSensorPaired()) {
            val isSensorActivated = SensorBaseRepository.hasActiveSensor()
            // Data quality is judged only while the repository reports the sensor as active.
            if(isSensorActivated) {
                // A null last event, or an event of any other type, leaves bDQBad false, so the
                // check passes.
                lastGlucoseReadingEvent?.let {
                    var bDQBad = false
                    when(it ) {
                        is MSLibre3RealtimeReadingEvent -> {
                            val dleval = it.dqFlag
                            // The flag counts as bad at exactly 0x2 or at any value of 0x8000 and
                            // above. For example, 0x9000 fails, while 0x1 or 0x4000 pass.
                            if(dleval==0x2 || dleval==0xa000 || dleval==0xc000 || dleval>=0x8000)
                                bDQBad = true
                        }
                        is MSLibre3ESACheckEvent -> {
                            // An ESA check event fails the check regardless of its contents.
                            bDQBad = true
                        }
                    }

                    if(bDQBad)
                        return AlarmConditionFailure.SensorSignalFailed (application.getString(R.string.alarms_unavailable_msg8))
                }

            }
        }
        return null
    }
    private fun verifyDndAccessGranted(): AlarmConditionFailure? {
        // When no DND check is required, access is not queried at all and the check passes.
        if (!notificationUtils.isDndCheckRequired()) {
            return null
        }
        if (!notificationUtils.isDndAccessGranted()) {
            return AlarmConditionFailure.DndAccessFailed(1007)
        }
        return null
    }
    /**
     * Checks the four channels in the order low, high, signal loss, fixed low, and returns on the
     * first failing one. At most one channel failure is reported even when several are
     * misconfigured.
     */
    private fun verifyHighRiskNotificationChannels(): AlarmConditionFailure? {
        // Only check a channel when its alarm is configured and enabled
        var failure: AlarmConditionFailure?
        // LOW GLUCOSE
        appConfig.retrieveAlarmConfigForType(AlarmType.lowGlucose.id)?.let {
            if (it.enabled == true) {
                failure = verifyChannelHighImportanceRules("Low Glucose Notification Channel ID")
                // This return is non-local, so it leaves verifyHighRiskNotificationChannels itself
                // from inside the let lambda and skips the remaining channels.
                failure?.let { return failure }
            }
        }

        // HIGH GLUCOSE
        appConfig.retrieveAlarmConfigForType(AlarmType.highGlucose.id)?.let {
            if (it.enabled == true) {
                failure = verifyChannelHighImportanceRules("High Glucose Notification Channel ID")
                failure?.let { return failure }
            }
        }

        // SIGNAL LOSS
        appConfig.retrieveAlarmConfigForType(AlarmType.signalLoss.id)?.let {
            if (it.enabled == true) {
                failure = verifyChannelHighImportanceRules("Signal Loss Notification Channel ID")
                failure?.let { return failure }
            }
        }
        // FIXED LOW
        appConfig.retrieveAlarmConfigForType(AlarmType.fixedLowGlucose.id)?.let {
            if(it.enabled == true) {
                failure = verifyChannelHighImportanceRules("Fixed Low Notification Channel ID")
                failure?.let { return failure }
            }
        }
        return null
    }
    private fun verifyNearByDevicesEnabled(): AlarmConditionFailure? {
        // Fails only when BLE permissions are missing and isApiAboveThirty is true; when
        // isApiAboveThirty is false, this check always passes.
        if (!PermissionUtils.hasBlePermissions &&
            PermissionUtils.isApiAboveThirty
        ) {
            return AlarmConditionFailure.NearByDevicesFailed(
                    application.getString(R.string.allow_nearby_device_alarms_body),
                    1017)
        }
        return null
    }
    private fun verifySensorActive(): AlarmConditionFailure? {
        // Asks SensorEntityManager for the active sensor, whereas verifyDQStatus relies on
        // SensorBaseRepository.hasActiveSensor.
        if (SensorEntityManager.getActiveSensor() == null) {
            return AlarmConditionFailure.SensorActiveFailed(application.getString(R.string.noActiveSensor))
        }
        return null
    }
    private fun verifySensorSignalLoss(): AlarmConditionFailure? {
        // Uses the same gate as verifyDQStatus. Only when signal loss is not suppressed and a
        // sensor is paired does an AMNoMeasurementEvent as the last event count as a failure.
        if (!sensorEventUtil.isSignalLossSuppressed() && sensorEventUtil.isSensorPaired()) {
            if (lastGlucoseReadingEvent is AMNoMeasurementEvent) {
                return AlarmConditionFailure.SensorSignalFailed(application.getString(R.string.alarms_unavailable_msg8))
            }
        }
        return null
    }
    /**
     * Fails when notificationUtils reports the channel is not allowed as serious. Only
     * getAlarmUnavailableStatus calls this, and only for the fixed-low channel.
     */
    private fun verifySeriousChannelsRules(channelId: String): AlarmConditionFailure? {
        if (!notificationUtils.isSeriousChannelAllowed(channelId)) {
            return AlarmConditionFailure.SeriousNotificationDndFailed(channelId,
                    application.getString(R.string.dnd_adjust_settings))
        }
        return null
    }
    private fun verifySystemNotificationEnabled(): AlarmConditionFailure? {
        if (!notificationUtils.areNotificationsEnabled()) {
            return AlarmConditionFailure.NotificationsOff(AuFailureListUtils.getAppName(application),
                    1005)
        }
        return null
    }
    /**
     * The failed conditions only: verifyAlarmsPermissions without its Success entry, so the list
     * is empty when every check passes.
     */
    suspend fun getFailedAlarmConditions(): List<AlarmConditionFailure> =
        verifyAlarmsPermissions().filter { it != AlarmConditionFailure.Success }

    private fun verifySystemSound(): AlarmConditionFailure? {
        // The mute state is queried only when notificationUtils says a system sound check is
        // needed.
        if (!notificationUtils.isSystemSoundCheckNeeded()) {
            return null
        }
        if (notificationUtils.isSystemSoundMuted()) {
            return AlarmConditionFailure.SystemSoundMuted(application.getString(R.string.alarms_unavailable_msg10))
        }
        return null
    }

    /**
     * Builds a fixed 13-entry list in this order, wrapping each check's result (null on pass)
     * instead of dropping passes, so every item carries its own pass or fail. Unlike
     * verifyAlarmsPermissions it is not suspend and runs all checks on the caller's thread. It
     * includes the first-start flag, active-sensor and fixed-low DND entries, and omits the
     * DND-access, high-risk channel and data-quality checks.
     */
    fun getAlarmUnavailableStatus(): List<AlarmUnavailableCondition> {
        return listOf(
            AlarmUnavailableCondition.FirstTime(BootstrapCommon.sStartedFirstTime),
            AlarmUnavailableCondition.ActiveSensor(verifySensorActive()),
            AlarmUnavailableCondition.BluetoothEnabled(verifyBluetoothEnabled()),
            AlarmUnavailableCondition.AlarmsAndRemindersEnabled(verifyNearByDevicesEnabled()),
            AlarmUnavailableCondition.NotificationsOff(verifySystemNotificationEnabled()),
            AlarmUnavailableCondition.SystemSoundMuted(verifySystemSound()),
            getChannelEnableBucket(),
            getChannelImportanceSetUrgentBucket(),
            getChannelLockScreenBucket(),
            getChannelSoundOnBucket(),
            AlarmUnavailableCondition.BatteryOptimizationOn(verifyBatteryOptimizationIgnored()),
            AlarmUnavailableCondition.FixedLowOverrideDnD(
                verifySeriousChannelsRules("Fixed Low Notification Channel ID")),
            AlarmUnavailableCondition.NoCurrentReadingFiveMinutes(verifySensorSignalLoss()),
        )
    }

    suspend fun verifyAlarmsPermissions(): List<AlarmConditionFailure> {
        // The checks run on Dispatchers.Default rather than the caller's dispatcher, and the
        // caller resumes with the finished list.
        return withContext(Dispatchers.Default) {
            // Arguments evaluate in order, and listOfNotNull keeps the failures in that order
            // while dropping passing (null) checks. For example, Bluetooth off plus muted sound
            // yields [BluetoothFailed, SystemSoundMuted].
            listOfNotNull(verifyDndAccessGranted(),
                verifyBluetoothEnabled(),
                verifyNearByDevicesEnabled(),
                verifySystemNotificationEnabled(),
                verifyHighRiskNotificationChannels(),
                verifySystemSound(),
                verifyBatteryOptimizationIgnored(),
                verifySensorSignalLoss(),
                verifyDQStatus()).toMutableList().apply {
                    // An empty result becomes a single Success entry, so the list is never empty
                    // and Success appears only when nothing failed.
                    if (isEmpty()) {
                        add(AlarmConditionFailure.Success)
                    }
                }
        }
    }

}
