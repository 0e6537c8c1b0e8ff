package com.renlalio.trident.app.ui.reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.Spinner
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.database.managers.ReminderManager
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.services.clock.GlobalAlarmReceiver
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.TimeZone
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import reminders.ReminderGlucoseType
import reminders.ReminderType

/** The reminders screen from the drawer, the alarms it sets and the receivers that fire and restore them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RemindersTest {
    private val server = LabelingServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var activity: TridentMainActivity

    @Before
    fun openReminders() {
        AppLauncher.firstRun(server.start())
        activity = AppLauncher.openMain()
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_reminders))
        AppLauncher.settle { destination() == R.id.remindersFragment }
    }

    @After
    fun stopServer() = server.stop()

    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun check(id: Int) = activity.findViewById<CompoundButton>(id).performClick()

    private fun timerRow() = activity.findViewById<View>(R.id.reminderTimerLayout)

    /** Add at 08:30, labelled: repeating on Monday and Wednesday, or once. */
    private fun addReminder(label: String, repeat: Boolean = true) {
        click(R.id.btnAddReminder)
        AppLauncher.settle { destination() == R.id.alarmConfigFragment }
        val config = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as com.renlalio.trident.app.ui.reminders.view.AlarmConfigFragment
        activity.findViewById<android.widget.EditText>(R.id.editAlarmName).setText(label)
        click(R.id.txtAlarmTime)
        AppLauncher.settle { activity.supportFragmentManager.findFragmentByTag("time_picker") != null }
        val picker = activity.supportFragmentManager.findFragmentByTag("time_picker")
            as com.wdullaer.materialdatetimepicker.time.TimePickerDialog
        config.onTimeSet(picker, 8, 30, 0)
        if (repeat) {
            check(R.id.alarmRepeatSwitch)
            check(R.id.chkAlarmRepeatMon)
            check(R.id.chkAlarmRepeatWed)
        }
        click(R.id.btnAlarmDone)
        AppLauncher.settle { destination() == R.id.remindersFragment && ReminderManager.findByType(ReminderType.REMINDER).any { it.description == label } }
    }

    /** The check-glucose timer row: add with its default duration and start. */
    private fun startTimer() {
        timerRow().performClick()
        AppLauncher.settle { destination() == R.id.timerConfigFragment }
        click(R.id.btnStartTimer)
        AppLauncher.settle { destination() == R.id.remindersFragment && ReminderManager.findByType(ReminderType.TIMER).isNotEmpty() }
    }

    /** The alarms set for GlobalAlarmReceiver (the app sets others too). */
    private fun reminderAlarms() = alarms.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.component?.className == GlobalAlarmReceiver::class.java.name
    }

    private fun alarmTimes() = reminderAlarms().map { it.triggerAtTime }.sorted()

    @Test
    fun addReminderAndTimerSeeThemThenSwitchOffAndDelete() {
        addReminder("Insulin")
        startTimer()

        val reminder = ReminderManager.findByType(ReminderType.REMINDER).single()
        assertEquals("Insulin", reminder.description)
        assertTrue(reminder.repeatingDayEnabled && reminder.repeatMonday && reminder.repeatWednesday && !reminder.repeatSunday)
        val timer = ReminderManager.findByType(ReminderType.TIMER).single()
        assertEquals(8 * 3600 * 1000, timer.intervalMillis)
        assertEquals(listOf(reminder.alarmFiringTime.time, timer.alarmFiringTime.time).sorted(), alarmTimes())

        val list = activity.findViewById<RecyclerView>(R.id.reminderList)
        AppLauncher.settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Insulin", row.findViewById<android.widget.TextView>(R.id.txtReminderDescription).text.toString())
        assertTrue(timerRow().findViewById<CompoundButton>(R.id.timerSwitch).isChecked)

        row.findViewById<View>(R.id.reminderSwitch).performClick()
        assertFalse(ReminderManager.findById(reminder.id!!.toInt())!!.enabled)
        assertEquals(listOf(timer.alarmFiringTime.time), alarmTimes())

        row.findViewById<View>(R.id.btnDeleteReminder).performClick()
        AppLauncher.settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); list.childCount == 0 }
        assertTrue(ReminderManager.findByType(ReminderType.REMINDER).isEmpty())
    }

    @Test
    fun aLowGlucoseTimerOpensOnItsOwnIntervalAndKeepsItWhenStartedAgain() {
        ReminderManager.update(ReminderEntity(reminderType = ReminderType.TIMER.value, enabled = true,
            intervalMillis = 30 * 60 * 1000, intervalType = ReminderGlucoseType.LOW_GLUCOSE.value, createdTime = java.util.Date()))
        click(R.id.hotColdReminderTimerLayout)
        AppLauncher.settle { destination() == R.id.timerConfigFragment }

        assertEquals(1, activity.findViewById<Spinner>(R.id.spinnerTimerDuration).selectedItemPosition)
        click(R.id.btnStartTimer)
        AppLauncher.settle { destination() == R.id.remindersFragment }
        assertEquals(30 * 60 * 1000, ReminderManager.findByType(ReminderType.TIMER).single().intervalMillis)
    }

    @Test
    fun theTimersAlarmPostsItsNotificationAndDismissClearsIt() {
        startTimer()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        reminderAlarms().single().operation!!.send()
        AppLauncher.settle { !ReminderManager.findByType(ReminderType.TIMER).single().enabled }

        val timer = ReminderManager.findByType(ReminderType.TIMER).single()
        assertFalse(timer.enabled)
        val notification = notifications.getNotification(timer.id!!.toInt())
        assertEquals(activity.getString(R.string.checkGlucose), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        notification.actions.single().actionIntent.send()
        AppLauncher.settle { notifications.allNotifications.isEmpty() }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun bootAndTimeZoneChangeScheduleTheActiveRemindersAgain() {
        addReminder("Insulin")
        startTimer()
        val expected = alarmTimes()

        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED)) {
            reminderAlarms().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
            assertTrue(reminderAlarms().isEmpty())
            app.sendBroadcast(Intent(action))
            AppLauncher.settle { reminderAlarms().size == 2 }
            assertEquals(action, expected, alarmTimes())
        }
    }

    @Test
    fun afterATimeZoneChangeRemindersKeepTheirClockTime() {
        addReminder("Insulin")
        addReminder("Walk", repeat = false)
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(if (zone.getOffset(System.currentTimeMillis()) == 0) "Asia/Tokyo" else "UTC"))
            // The second arming starts from what the first one stored.
            repeat(2) {
                app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
                shadowOf(Looper.getMainLooper()).idle()
                val clockTimes = (alarmTimes() + ReminderManager.findAll().map { it.zonedFiringTime.time })
                    .map { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalTime() }
                assertEquals(List(4) { LocalTime.of(8, 30) }, clockTimes)
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aRepeatingReminderWithNoDayCannotBeSaved() {
        click(R.id.btnAddReminder)
        AppLauncher.settle { destination() == R.id.alarmConfigFragment }

        check(R.id.alarmRepeatSwitch)
        assertFalse(activity.findViewById<View>(R.id.btnAlarmDone).isEnabled)
        check(R.id.chkAlarmRepeatFri)
        assertTrue(activity.findViewById<View>(R.id.btnAlarmDone).isEnabled)
    }

    @Test
    fun theTimerSwitchWithNoTimerStoresAndSchedulesNothing() {
        timerRow().findViewById<CompoundButton>(R.id.timerSwitch).performClick()
        AppLauncher.settle { false }

        assertTrue(ReminderManager.findAll().isEmpty())
        assertTrue(reminderAlarms().isEmpty())
    }
}
