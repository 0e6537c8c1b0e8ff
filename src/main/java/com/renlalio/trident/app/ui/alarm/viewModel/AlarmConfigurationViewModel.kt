/*
 * Holds the state of the alarm settings screens: the alarm config being edited, every alarm config
 * sorted by type, and one-shot events for navigation and a signal-loss awareness dialog. Saving
 * goes through updateAlarm, which writes the config to AppConfig, publishes it, sends a
 * CFAlarmConfigModifiedEvent on the event bus, runs the signal-loss awareness check and then waits
 * for the main view model's alarm-availability check. Whether the user knows about signal loss is
 * cached in userAwareSignalLoss and stored in shared preferences under one key. Once either is
 * true, the dialog is not requested again.
 */
package com.renlalio.trident.app.ui.alarm.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.glucose2.AlarmType

import com.renlalio.trident.app.core.alarms.TridentMainViewModel
import com.renlalio.trident.app.core.alarms.model.PostNotificationRule
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.entities.AlarmConfigEntity
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.CFAlarmConfigModifiedEvent
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.util.NotificationUtils

import settings.DisplaySettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AlarmConfigurationViewModel : ViewModel() {

    private val _alarmConfig = MutableLiveData<AlarmConfig>()
    val alarmConfig: LiveData<AlarmConfig>
        get() = _alarmConfig

    private val _alarmScreenNavigateLiveEvent = LiveEvent<AlarmScreenNavCommand>()
    val alarmScreenNavigateLiveEvent: LiveData<AlarmScreenNavCommand>
        get() = _alarmScreenNavigateLiveEvent

    private val _alarmSetupGlucoseScreenLiveEvent = LiveEvent<AlarmSetupGlucoseEvent>()
    val alarmSetupGlucoseScreenLiveEvent: LiveData<AlarmSetupGlucoseEvent>
        get() = _alarmSetupGlucoseScreenLiveEvent

    private val _allAlarmConfigurations: MutableLiveData<List<AlarmConfig>> = MutableLiveData()
    val allAlarmConfigurations: LiveData<List<AlarmConfig>> get() = _allAlarmConfigurations

    private val preferences = Bootstrapper.sharedPreferences
    private val eventBus: EventBus = Bootstrapper.eventBus

    /**
     * Null until first read from preferences. True makes checkUserSignalLossAware return at once;
     * false means it was read and was false.
     */
    private var userAwareSignalLoss: Boolean? = null

    /**
     * Set to true only by userNavigateToChildScreen(); this class never resets it.
     */
    var userNavigateToChildScreen: Boolean = false

    sealed class AlarmScreenNavCommand {
        object GotoLearnMore : AlarmScreenNavCommand()
    }

    sealed class AlarmSetupGlucoseEvent {
        object ShowSignalLossAwareDialog : AlarmSetupGlucoseEvent()
    }

    companion object {
        private const val PREFKEY_GLUCOSE_ALARM_USER_AWARE_SIGNAL_LOSS = "PREFKEY_GLUCOSE_ALARM_USER_AWARE_SIGNAL_LOSS"
    }

    /**
     * Requests the dialog only when the stored flag is false and the signal-loss alarm is not
     * enabled. An enabled signal-loss alarm sets the cached flag without writing it to
     * preferences. Runs on the IO dispatcher, so the event must use postValue.
     */
    private fun checkUserSignalLossAware() {
        if (userAwareSignalLoss == true) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            userAwareSignalLoss = preferences.getBoolean(PREFKEY_GLUCOSE_ALARM_USER_AWARE_SIGNAL_LOSS, false)

            if (userAwareSignalLoss == true) {
                return@launch
            }
            val alarmConfig = AppConfig.retrieveAlarmConfigForType(AlarmType.signalLoss.value)
            if (alarmConfig?.enabled == true) {
                userAwareSignalLoss = true;
                return@launch
            }
            _alarmSetupGlucoseScreenLiveEvent.postValue(AlarmSetupGlucoseEvent.ShowSignalLossAwareDialog)
        }
    }

    /**
     * Maps the alarm type to an event code: fixedLowGlucose gives 2, lowGlucose gives 1,
     * highGlucose gives 3 and signalLoss gives 4.
     */
    private fun notifyAlarmEngineConfigChanged(alarm: AlarmConfigEntity) {

        var event: CFAlarmConfigModifiedEvent? = null

        when (alarm.alarmType) {
            AlarmType.fixedLowGlucose.value -> {
                event = CFAlarmConfigModifiedEvent(2)
            }
            AlarmType.lowGlucose.value -> {
                event = CFAlarmConfigModifiedEvent(1)
            }
            AlarmType.highGlucose.value -> {
                event = CFAlarmConfigModifiedEvent(3)
            }
            AlarmType.signalLoss.value -> {
                event = CFAlarmConfigModifiedEvent(4)
            }
        }
        eventBus.sendEvent(event)
    }

    /**
     * Runs on the caller's thread and uses setValue, so it must be called on the main thread. The
     * lookup can return null when no config exists for the type.
     */
    fun initCurrentAlarmConfig(alarmType: Int) {
        val alarmConfig = AppConfig.retrieveAlarmConfigForType(alarmType)
        _alarmConfig.value = alarmConfig
    }

    fun isMaskedMode(): Boolean {
        return DisplaySettings.isMaskedMode()
    }


    fun loadAllAlarmConfigs() {
        viewModelScope.launch {

            // Sorting by alarmType keeps the list order fixed however the configs are stored.
            // viewModelScope runs on the main dispatcher, so direct assignment to value is
            // allowed.
            val sortedList = AppConfig.retrieveAlarmConfigAll().sortedBy { it.alarmType }
            _allAlarmConfigurations.value = sortedList
        }
    }

    //update and make sure appconfig and notification stuff is updated
    fun updateAlarm(alarmConfigEntity: AlarmConfigEntity, tridentMainViewModel: TridentMainViewModel) {

        //update db
        AppConfig.updateAlarmConfig(alarmConfigEntity)

        //update livedata
        _alarmConfig.postValue(AlarmConfig.from(alarmConfigEntity))

        //notify notification manager
        notifyAlarmEngineConfigChanged(alarmConfigEntity)

        //check signal loss aware
        checkUserSignalLossAware()

        //notify for signal loss
        runBlocking {
            // runBlocking blocks the calling thread until the returned job completes, so the check
            // sees the config written above. The signal-loss check started just before runs
            // asynchronously and may post its dialog after this returns.
            tridentMainViewModel.checkAlarmUnavailable(PostNotificationRule.PostIfChangeFromLastCheck).join()
        }
    }

    /**
     * commit writes synchronously, so the flag is stored before the cache is set. If no alarm is
     * enabled, both stay unchanged.
     */
    fun updateFlagIfAtleastOneAlarmEnabled() {
        if (NotificationUtils.isAnyAlarmEnabled()) {
            preferences.edit().putBoolean(PREFKEY_GLUCOSE_ALARM_USER_AWARE_SIGNAL_LOSS, true).commit()
            userAwareSignalLoss = true
        }
    }

    /**
     * Enables the signal-loss alarm and then sends event code 4. If no signal-loss config exists,
     * nothing is written, including the awareness flag.
     */
    fun userAwareSignalLossAccept() {

        viewModelScope.launch(Dispatchers.IO) {

            //update db
            val alarmConfig = AppConfig.retrieveAlarmConfigForType(AlarmType.signalLoss.value)
            if (alarmConfig != null) {
                val alarmRow = alarmConfig.toAlarmConfigEntity()
                alarmRow.enabled = true
                AppConfig.updateAlarmConfig(alarmRow)

                //notify notification manager
                notifyAlarmEngineConfigChanged(alarmRow)

                //update shared pref
                preferences.edit().putBoolean(PREFKEY_GLUCOSE_ALARM_USER_AWARE_SIGNAL_LOSS, true).commit()
                userAwareSignalLoss = true
            }
        }
    }

    fun userNavigateToChildScreen() {
        userNavigateToChildScreen = true;
    }
}
