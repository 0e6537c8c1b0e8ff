/*
 * Manages alarm-type and timer-type reminders for a reminders screen. It stores them through
 * ReminderManager, schedules or cancels a matching AlarmManager PendingIntent keyed by each
 * entity's id, and reports results through three one-shot LiveEvent streams. Unsaved entities are
 * built by createTimerEntity, updateTimerEntity or startNewAlarm and handed to the UI. The config
 * screen then calls addNewAlarm, startNewTimer or an update method, which persist and schedule on
 * Dispatchers.IO and then emit a Done state. startObserving loads both lists and subscribes to
 * notification events; stopObserving drops both subscriptions through their shared receiver id.
 */
package com.renlalio.trident.app.ui.reminders.viewModel

import android.app.AlarmManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.database.managers.ReminderManager
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.notificationEvents.NMUserReminderEvent
import com.renlalio.trident.app.services.notificationEvents.NMUserTimerEvent
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.util.CurrentUser
import com.renlalio.trident.app.util.DateTimeHelper
import com.renlalio.trident.app.util.DateUtil
import com.renlalio.trident.app.util.PermissionUtils
import com.freestylelibre3.app.es.R
import reminders.ReminderAlarmHelper
import reminders.ReminderGlucoseType
import reminders.ReminderType
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The defaults come from Bootstrapper, and the constructor is internal and marked
 * VisibleForTesting, so other code can pass its own AlarmManager and EventBus.
 */
class RemindersViewModel
@VisibleForTesting
internal constructor(
	private val alarmManager: AlarmManager = Bootstrapper.androidAlarmManager,
	private val eventBus: EventBus = Bootstrapper.eventBus,
) : ViewModel() {

	private val serviceDirectory = ServiceDirectory.INSTANCE
	private val reminderManager = ReminderManager
	// Carries two kinds of state: loaded list snapshots, and bundles that open the add or modify
	// screens. It is exposed read-only as remindersUiState.
	private val _remindersUiLiveEvent =
		LiveEvent<RemindersUiState>()
	private val _timerConfigUiLiveEvent =
		LiveEvent<TimerConfigUiState>()
	private val _alarmConfigUiLiveEvent =
		LiveEvent<AlarmConfigUiState>()

	// Stops startObserving from registering the two event receivers twice. stopObserving resets it
	// so that a later startObserving registers them again.
	@VisibleForTesting
	private var isNMReminderEventBusRegistered = false

	val alarmConfigState: LiveData<AlarmConfigUiState>
		get() = _alarmConfigUiLiveEvent
	val remindersUiState: LiveData<RemindersUiState>
		get() = _remindersUiLiveEvent
	val timerConfigState: LiveData<TimerConfigUiState>
		get() = _timerConfigUiLiveEvent

	companion object {
		/**
		 * Both registrations share this id, so the single unRegisterReceiver call in stopObserving
		 * removes both.
		 */
		private const val EVENT_BUS_REMINDER_RECEIVER_ID = "RemindersViewModel"
	}

	// These queries run synchronously on the calling thread. Inside this class they are wrapped in
	// Dispatchers.IO, except in disableGlucoseTimers and deleteReminder.
	fun getAlarmReminders() = reminderManager.findByType(ReminderType.REMINDER)

	fun getTimerReminders() = reminderManager.findByType(ReminderType.TIMER)

	fun getAllReminders() = reminderManager.findAll()

	// A fresh list load is dispatched on every call, even when the receivers are already
	// registered.
	fun startObserving() {
		dispatchRemindersData()
		if (!isNMReminderEventBusRegistered) {
			isNMReminderEventBusRegistered = true
			// Refresh the reminder lists whenever a reminder or timer notification event arrives.
			eventBus.registerEvent<NMUserReminderEvent>(
				EVENT_BUS_REMINDER_RECEIVER_ID, NMUserReminderEvent::class.java,
				false
			) {
				dispatchRemindersData()
			}
			eventBus.registerEvent<NMUserTimerEvent>(
				EVENT_BUS_REMINDER_RECEIVER_ID, NMUserTimerEvent::class.java,
				false
			) {
				dispatchRemindersData()
			}
		}
	}

	fun stopObserving() {
		isNMReminderEventBusRegistered = false
		eventBus.unRegisterReceiver(EVENT_BUS_REMINDER_RECEIVER_ID)
	}

	// Persists the unsaved entity's fields, excluding its id, as a new record and schedules it.
	// AlarmConfigDone is set only after the IO block returns, back on viewModelScope's dispatcher.
	fun addNewAlarm(unsavedAlarmReminder: ReminderEntity) {
		viewModelScope.launch {
			withContext(Dispatchers.IO) {
				ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.AlarmCreateDone.key)
				val newReminderEntity = reminderManager.create(
					unsavedAlarmReminder.reminderType,
					unsavedAlarmReminder.enabled,
					unsavedAlarmReminder.reminderCode,
					unsavedAlarmReminder.repeatType,
					unsavedAlarmReminder.description,
					unsavedAlarmReminder.intervalMillis,
					unsavedAlarmReminder.intervalType,
					unsavedAlarmReminder.createdTime,
					unsavedAlarmReminder.alarmFiringTime,
					unsavedAlarmReminder.timeZone
				)
				// The returned entity is scheduled rather than the unsaved one, because
				// scheduleAlarm dereferences id with !! and startNewAlarm builds entities with id
				// = null.
				scheduleAlarm(newReminderEntity)
			}
			_alarmConfigUiLiveEvent.setValue(AlarmConfigUiState.AlarmConfigDone)
		}
	}

	// Follows the same persist-then-schedule path as addNewAlarm, but logs no analytics event and
	// finishes with TimerConfigDone.
	fun startNewTimer(unsavedTimerReminder: ReminderEntity) {
		viewModelScope.launch {
			withContext(Dispatchers.IO) {
				val newReminderEntity =
					reminderManager.create(
						unsavedTimerReminder.reminderType,
						unsavedTimerReminder.enabled,
						unsavedTimerReminder.reminderCode,
						unsavedTimerReminder.repeatType,
						unsavedTimerReminder.description,
						unsavedTimerReminder.intervalMillis,
						unsavedTimerReminder.intervalType,
						unsavedTimerReminder.createdTime,
						unsavedTimerReminder.alarmFiringTime,
						unsavedTimerReminder.timeZone
					)
				scheduleAlarm(newReminderEntity)
			}
			_timerConfigUiLiveEvent.setValue(TimerConfigUiState.TimerConfigDone)
		}
	}

	// When firingTimeChange is false, only the stored record changes and any alarm already set
	// stays as it was.
	fun updateExistingAlarm(
		alarmReminder: ReminderEntity,
		firingTimeChange: Boolean
	) {
		viewModelScope.launch {
			withContext(Dispatchers.IO) {
				reminderManager.update(alarmReminder)
				// Re-schedule when the firing time changed
				if (firingTimeChange) {
					scheduleAlarm(alarmReminder)
				}
			}
			_alarmConfigUiLiveEvent.setValue(AlarmConfigUiState.AlarmConfigDone)
		}
	}

	// Every timer update reschedules, since updateTimerEntity always restarts the countdown from
	// now.
	fun updateExistingTimer(
		timerReminder: ReminderEntity
	) {
		viewModelScope.launch {
			withContext(Dispatchers.IO) {
				reminderManager.update(timerReminder)
				scheduleAlarm(timerReminder)
			}
			_timerConfigUiLiveEvent.setValue(TimerConfigUiState.TimerConfigDone)
		}
	}

	// Precondition: the entity must already be saved, so that its id is non-null. cancelAlarm
	// builds its PendingIntent from the same id, which is how it targets the alarm set here.
	private fun scheduleAlarm(entity: ReminderEntity) {
		val alarmID = entity.id!!.toInt()

		val alarmIntent = ReminderAlarmHelper.getPendingIntent(
			serviceDirectory.application, alarmID
		)

		val triggerTime = entity.expiryTime

		// Below API level S this stays true. It feeds only the schedulingMessage text, not the
		// branch further down.
		var canScheduleExactAlarms: Boolean? = true
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			canScheduleExactAlarms = alarmManager.canScheduleExactAlarms()
		}

		// Description of the scheduled alarm; built but not logged
		val schedulingMessage = {
			"""ReminderViewModel Scheduling Alarm: $alarmID,
                | Text: ${entity.description}, 
                | On: ${DateUtil.format(triggerTime)}, 
                | Exact Alarm: $canScheduleExactAlarms"""
		}

		// The trigger time is recorded through ReminderAlarmHelper before AlarmManager is called.
		ReminderAlarmHelper.storeAlarmTime(reminderManager, entity, triggerTime)

		// in case alarm with inexact allowed but can't set exact, launch the inexact one
		if (PermissionUtils.isInexactAllowed() && !alarmManager.canScheduleExactAlarms()) {
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime.time, alarmIntent)
		} else {
			alarmManager.setExactAndAllowWhileIdle(
				AlarmManager.RTC_WAKEUP,
				triggerTime.time, alarmIntent
			)
		}
	}


	// Example: a disabled reminder enabled at now = 1,000,000 ms gets createdTime 1,000,000, is
	// saved, and is scheduled. An already-enabled reminder is only saved again, keeping its
	// createdTime and its existing alarm.
	private fun enableReminder(reminder: ReminderEntity): ReminderEntity {
		// Update createdTime on the rising edge of the enabled state.
		val wasDisabled = !reminder.enabled
		if (wasDisabled) {
			val now = DateTimeHelper.now(AppCore.timeOsFunctions)
			reminder.createdTime = Date(now.millis)
		}
		reminder.enabled = true
		saveReminder(reminder)

		// Schedule it if it was not enabled before
		if (wasDisabled) {
			scheduleAlarm(reminder)
		}
		return reminder
	}

	// Builds an unsaved timer with a null id that fires intervalMillis after now. For example, now
	// = 10,000 ms and intervalMillis = 900,000 give alarmFiringTime = 910,000. With the default
	// interval of 0 it fires at its creation time. It must go through startNewTimer before it can
	// be scheduled.
	fun createTimerEntity(
		intervalMillis: Int = 0,
		description: String,
		intervalType: Int = ReminderGlucoseType.AUTOMATIC.value
	): ReminderEntity {
		val now = DateTimeHelper.now(AppCore.timeOsFunctions)
		val createdTime: Date = Date(now.millis)
		val alarmFiringTime = Date(now.millis + intervalMillis)
		val timeZoneId = CurrentUser.currentUser().id
		val newReminderEntity =
			ReminderEntity(
				reminderType = ReminderType.TIMER.value,
				enabled = true,
				reminderCode = ReminderType.TIMER.value,
				repeatType = 0,
				description = description,
				intervalMillis = intervalMillis,
				intervalType = intervalType,
				createdTime = createdTime,
				alarmFiringTime = alarmFiringTime,
				timeZone = timeZoneId

			)

		return newReminderEntity
	}

	// Mutates the passed entity in place and restarts its countdown from now. It neither saves nor
	// schedules; updateExistingTimer does both.
	fun updateTimerEntity(
		timerEntity: ReminderEntity,
		intervalMillis: Int,
		newDescription: String
	): ReminderEntity {
		val now = DateTimeHelper.now(AppCore.timeOsFunctions)
		val createdTime: Date = Date(now.millis)
		val alarmFiringTime = Date(now.millis + intervalMillis)
		timerEntity.enabled = true
		timerEntity.intervalMillis = intervalMillis
		timerEntity.createdTime = createdTime
		timerEntity.alarmFiringTime = alarmFiringTime
		timerEntity.description = newDescription
		return timerEntity
	}

	// The record is saved as disabled before the pending alarm is cancelled. The entity needs a
	// non-null id for cancelAlarm.
	private fun disableReminder(reminder: ReminderEntity): ReminderEntity {
		val now = DateTimeHelper.now(AppCore.timeOsFunctions)
		val diffMillis = now.millis - reminder.createdTime.time
		val intervalRemainingMillis = reminder.intervalMillis - diffMillis
		reminder.enabled = false
		saveReminder(reminder)
		cancelAlarm(reminder)

		return reminder
	}

	// Returns ReminderManager's update result synchronously on the caller's thread.
	fun saveReminder(reminder: ReminderEntity): Boolean {
		return reminderManager.update(reminder)
	}

	// Acts only on the first timer, in query order, whose timerType is AUTOMATIC. Returns null
	// when there is none; otherwise returns the entity after it has been enabled or disabled.
	suspend fun toggleTimer(isON: Boolean): ReminderEntity? = withContext(Dispatchers.IO) {
		val reminders = getTimerReminders()
		var baseTimerEntity: ReminderEntity? = null
		for (reminder in reminders) {
			if (reminder.timerType == ReminderGlucoseType.AUTOMATIC) {
				baseTimerEntity = reminder
				break
			}
		}
		if (baseTimerEntity == null)
			return@withContext null
		else if (isON)
			return@withContext enableReminder(baseTimerEntity)
		else
			return@withContext disableReminder(baseTimerEntity)
	}

	// Disables all high and low glucose timers
	fun disableGlucoseTimers() {
		// Matches by timerType, runs on the caller's thread, and only persists enabled = false for
		// each match.
		val reminders = getTimerReminders()
		val glucoseReminders = arrayListOf<ReminderEntity>()
		for (reminder in reminders) {
			if (reminder.timerType == ReminderGlucoseType.HIGH_GLUCOSE || reminder.timerType == ReminderGlucoseType.LOW_GLUCOSE)
				glucoseReminders.add(reminder)
		}
		for (glucoseReminder in glucoseReminders) {
			glucoseReminder.enabled = false
			reminderManager.update(glucoseReminder)
		}
	}

	// The record is deleted before its alarm is cancelled. Only the refreshed alarm-type list is
	// returned, not the timers.
	fun deleteReminder(reminder: ReminderEntity): List<ReminderEntity> {
		reminderManager.delete(reminder)
		cancelAlarm(reminder)
		return getAlarmReminders()
	}

	// Both lists are read in one IO pass and posted together with postValue, since this runs off
	// the main thread.
	private fun dispatchRemindersData() {
		viewModelScope.launch {
			withContext(Dispatchers.IO) {
				val alarmReminderList = getAlarmReminders()
				val timerReminderList = getTimerReminders()
				_remindersUiLiveEvent.postValue(
					RemindersUiState.RemindersLoaded(
						alarmReminderList = alarmReminderList,
						timerReminderList = timerReminderList
					)
				)
			}
		}
	}

	// Rebuilds the PendingIntent from the entity's id in the same way scheduleAlarm does, so the
	// entity must have been saved.
	private fun cancelAlarm(entity: ReminderEntity) {
		val alarmID = entity.id!!.toInt()

		val alarmIntent = ReminderAlarmHelper.getPendingIntent(
			serviceDirectory.application, alarmID
		)

		alarmManager.cancel(alarmIntent)
	}

	// The auto branch takes the first timer whose intervalType is AUTOMATIC. The other branch
	// scans backwards and takes the last HIGH_GLUCOSE or LOW_GLUCOSE timer. For example,
	// intervalTypes [HIGH, AUTO, LOW] with isAutoType false select the LOW timer at index 2.
	fun timerSectionClick(isAutoType: Boolean) {
		viewModelScope.launch {
			withContext(Dispatchers.IO) {
				var autoTimerReminder: ReminderEntity? = null
				if (isAutoType) {
					val timerReminders = getTimerReminders()
					for (index in timerReminders) {
						if (index.intervalType == ReminderGlucoseType.AUTOMATIC.value) {
							autoTimerReminder = index
							break
						}
					}
				} else {
					val timerReminders = getTimerReminders()
					for (index in timerReminders.indices.reversed()) {
						if (timerReminders[index].intervalType == ReminderGlucoseType.HIGH_GLUCOSE.value || timerReminders[index].intervalType == ReminderGlucoseType.LOW_GLUCOSE.value) {
							autoTimerReminder = timerReminders[index]
							break
						}
					}
				}
				// Both branches assign a new Bundle, so args is non-null when posted. A match
				// opens the modify flow with the entity; no match opens the add flow.
				var args: Bundle? = null
				if (autoTimerReminder != null) {
					args = Bundle()
					args.putString("FIELD_TIMER_ACTION", "TIMER_ACTION_MODIFY")
					args.putSerializable("FIELD_TIMER_ENTITY", autoTimerReminder)
				} else {
					args = Bundle()
					args.putString("FIELD_TIMER_ACTION", "TIMER_ACTION_ADD")
				}

				_remindersUiLiveEvent.postValue(RemindersUiState.AddTimerUi(args))
			}
		}
	}

	// Builds an unsaved alarm with a null id, a localized default description and
	// ReminderAlarmHelper's default firing time. Nothing is stored until addNewAlarm. setValue
	// means this must be called on the main thread.
	fun startNewAlarm() {
		val newReminderEntity = ReminderEntity(
			id = null,
			reminderType = ReminderType.REMINDER.value,
			enabled = true,
			reminderCode = ReminderType.REMINDER.value,
			repeatType = 0,
			description = serviceDirectory.application.getString(R.string.myReminder),
			intervalMillis = 0,
			intervalType = 0,
			createdTime = Date(),
			alarmFiringTime = ReminderAlarmHelper.defaultFiringTime(),
			timeZone = CurrentUser.currentUser().id
		)
		val args = Bundle()
		args.putString(
			"FIELD_ALARM_REMINDER_ACTION",
			"ALARM_REMINDER_ACTION_ADD"
		)
		args.putSerializable("FIELD_ALARM_ENTITY", newReminderEntity)
		_remindersUiLiveEvent.setValue(RemindersUiState.AddAlarmUi(args))
	}

	// Emits the same Done state as a successful save, so observers cannot tell a cancel from a
	// save by the state alone.
	fun cancelAlarmCreation() {
		ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.AlarmCreateCancel.key)
		_alarmConfigUiLiveEvent.setValue(AlarmConfigUiState.AlarmConfigDone)
	}

	fun cancelTimerCreation() {
		_timerConfigUiLiveEvent.setValue(TimerConfigUiState.TimerConfigDone)
	}

	sealed class AlarmConfigUiState {
		object AlarmConfigDone : AlarmConfigUiState()
	}

	sealed class RemindersUiState {
		class RemindersLoaded(
			val alarmReminderList: List<ReminderEntity>,
			val timerReminderList: List<ReminderEntity>
		) : RemindersUiState()

		class AlarmRemindersOnly protected constructor() : RemindersUiState() {
			lateinit var alarmReminderList: List<ReminderEntity>
				private set
		}

		/**
		 * Both bundles use the FIELD_* keys written in startNewAlarm and timerSectionClick.
		 */
		class AddAlarmUi(val alarmReminderBundle: Bundle) : RemindersUiState()
		class AddTimerUi(val timerBundle: Bundle) : RemindersUiState()
	}

	sealed class TimerConfigUiState {
		object TimerConfigDone : TimerConfigUiState()
	}
}
