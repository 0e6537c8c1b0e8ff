/*
 * Shows an editor for one reminder alarm's name, time and weekly repeat days, and passes the
 * result to a view model shared across the reminders navigation graph. onCreateView inflates the
 * binding. onViewCreated then runs initializeUi, which reads the entity from the arguments, fills
 * the views and attaches listeners, and afterwards observes the view model's state. Checkbox and
 * switch callbacks write straight into incomingAlarmReminder. On Done, buildReminderFromUi fills
 * the remaining fields of that same object before it goes to addNewAlarm or updateExistingAlarm.
 * The screen closes only when the view model reports AlarmConfigDone.
 */
package com.renlalio.trident.app.ui.reminders.view

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.reminders.viewModel.RemindersViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.CurrentUser
import com.renlalio.trident.app.util.DateTimeHelper
import com.renlalio.trident.app.util.popBackStackLogged
import com.freestylelibre3.app.es.R
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Date
import java.util.Locale
import databinding.AlarmConfigBinding
import org.joda.time.DateTimeConstants
import org.joda.time.LocalTime
import dateformat.DateFormatter

/**
 * The fragment registers itself as the listener for checkbox, switch, time-picker and toolbar
 * callbacks, so each of those events arrives at one of its override methods.
 */
class AlarmConfigFragment : AbbottBaseFragment(), CompoundButton.OnCheckedChangeListener,
    TimePickerDialog.OnTimeSetListener, AppToolbar.ToolbarListener {
    private lateinit var binding: AlarmConfigBinding
    /**
     * Holds the time the screen shows and the time Done uses. It starts from the entity's firing
     * time and is replaced by onTimeSet.
     */
    private lateinit var alarmTime: LocalTime
    private lateinit var reminderAction: String
    /**
     * Records the entity's zonedFiringTime as read from the arguments, so that onDoneClicked can
     * compare it after the entity is changed.
     */
    private lateinit var initialFiringDate: Date

    /**
     * The entity taken from the arguments. Listeners and buildReminderFromUi change it in place,
     * and this same object is handed to the view model.
     */
    private lateinit var incomingAlarmReminder: ReminderEntity

    /**
     * Scoped to the reminders_graph back stack entry, so other fragments in that graph share this
     * instance and its state.
     */
    private val reminderViewModel: RemindersViewModel by navGraphViewModels(R.id.reminders_graph)


    private val alarmConfigUiObserver = Observer<RemindersViewModel.AlarmConfigUiState> {
        handleAlarmConfigState(it)
    }

    /**
     * Only AlarmConfigDone causes an action; every other state is ignored here.
     */
    private fun handleAlarmConfigState(it: RemindersViewModel.AlarmConfigUiState) {
        if (it is RemindersViewModel.AlarmConfigUiState.AlarmConfigDone) {
            navController.popBackStackLogged()
        }
    }

    /**
     * Leaves out chkAlarmRepeatAll on purpose, because the result decides what that box should
     * show.
     */
    private fun allDaysChecked(): Boolean {
        return binding.chkAlarmRepeatMon.isChecked &&
                binding.chkAlarmRepeatTues.isChecked &&
                binding.chkAlarmRepeatWed.isChecked &&
                binding.chkAlarmRepeatThur.isChecked &&
                binding.chkAlarmRepeatFri.isChecked &&
                binding.chkAlarmRepeatSat.isChecked &&
                binding.chkAlarmRepeatSun.isChecked
    }

    private fun initializeUi() {
        binding.apply {
            toolbar.toolbarLayout.setup(
                this@AlarmConfigFragment,
                R.string.setReminder,
                R.drawable.ic_arrow_back,
            )
        }

        // readArguments must run before setupRepeatListeners, which reads the lateinit
        // incomingAlarmReminder and would throw if it were still unset.
        readArguments()
        setupTimeClick()
        setupRepeatListeners()
        setupButtons()

    }

    private fun buildReminderFromUi(localTime: LocalTime): ReminderEntity {
        with(incomingAlarmReminder) {
            description = binding.editAlarmName.text.toString()
            createdTime = Date(DateTimeHelper.now(AppCore.timeOsFunctions).millis)
            repeatingDayEnabled = binding.alarmRepeatSwitch.isChecked
            enabled = true
            // Picks the next time the alarm can fire. For example, at 14:30 a chosen 09:00 is not
            // after now, so the result is today's 09:00 plus 86,400,000 ms, which is tomorrow
            // 09:00. A time equal to now also moves to tomorrow.
            alarmFiringTime =
                if (localTime.isAfter(DateTimeHelper.now(AppCore.timeOsFunctions).toLocalTime()))
                    Date(localTime.toDateTimeToday().millis)
                else
                    Date(localTime.toDateTimeToday().millis + DateTimeConstants.MILLIS_PER_DAY)
            timeZone = CurrentUser.currentUser().id
        }
        return incomingAlarmReminder
    }

    private fun readArguments() {
        // Both casts are to non-null types, so a missing argument throws here instead of yielding
        // null.
        reminderAction = arguments?.getString("FIELD_ALARM_REMINDER_ACTION") as String
        incomingAlarmReminder = arguments?.getSerializable("FIELD_ALARM_ENTITY") as ReminderEntity
        initialFiringDate = incomingAlarmReminder.zonedFiringTime
        // fromDateFields reads the hour and minute of the Date in the default time zone.
        alarmTime = LocalTime.fromDateFields(initialFiringDate)
        binding.editAlarmName.setText(incomingAlarmReminder.description)
        // Selecting the whole name lets the first keystroke replace it.
        binding.editAlarmName.selectAll()
        showAlarmTime(alarmTime)
    }

    private fun showAlarmTime(alarmTimeData: LocalTime) {
        // The !! makes a null result from the formatter throw.
        val timeStr = DateFormatter.format(context, alarmTimeData, 1)!!
        val lowerCaseTimeStr = timeStr.lowercase(Locale.ROOT)
        val spannableString = SpannableStringBuilder(lowerCaseTimeStr)
        // Splits on each non-word character, so every run of letters or digits gets its own
        // underline. dropLastWhile removes the empty piece left when the text ends with a
        // separator. For "9:05 AM" the pieces are "9", "05" and "AM".
        val words = timeStr.split("\\W".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (word in words)
            spannableString.setSpan(
                UnderlineSpan(),
                timeStr.indexOf(word),
                timeStr.indexOf(word) + word.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        binding.txtAlarmTime.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    private fun setupButtons() {
        binding.btnAlarmDone.setOnClickListener { onDoneClicked() }
        binding.btnCancelAlarm.setOnClickListener { onCancelClicked() }
    }

    /**
     * Navigation does not happen here. It waits for the view model to emit AlarmConfigDone to the
     * observer.
     */
    private fun onDoneClicked() {
        hideKeyboard()
        val reminderEntity = buildReminderFromUi(alarmTime)
        if (reminderEntity.id == null) {
            reminderViewModel.addNewAlarm(reminderEntity)
        } else {
            // Tell the view model whether the firing time has changed
            val firingTimeSame = initialFiringDate == incomingAlarmReminder.zonedFiringTime
            reminderViewModel.updateExistingAlarm(reminderEntity, !firingTimeSame)
        }
    }

    private fun onCancelClicked() {
        hideKeyboard()
        reminderViewModel.cancelAlarmCreation()
    }

    private fun setupTimeClick() {
        binding.txtAlarmTime.setOnClickListener { onTimeClicked() }
    }

    private fun onTimeClicked() {
        // The picker opens on the current alarmTime and follows the device's 24-hour setting; the
        // chosen time comes back through onTimeSet.
        val timePicker = TimePickerDialog.newInstance(
            this,
            alarmTime.getHourOfDay(),
            alarmTime.minuteOfHour,
            DateFormat.is24HourFormat(requireContext())
        )
        timePicker.isCancelable = true
        timePicker.show(requireActivity().supportFragmentManager, "time_picker")
        timePicker.setCancelText(R.string.cancel_UPPERCASE)
    }

    private fun setupRepeatListeners() {
        // The switch is set before any listener is attached, so this initial value does not
        // trigger onCheckedChanged.
        val repeatingDayEnabled = incomingAlarmReminder.repeatingDayEnabled
        binding.alarmRepeatSwitch.isChecked = repeatingDayEnabled
        setRepeatDaysVisibility(repeatingDayEnabled)
        binding.apply {
            alarmRepeatSwitch.setOnCheckedChangeListener(this@AlarmConfigFragment)
            chkAlarmRepeatAll.setOnCheckedChangeListener(this@AlarmConfigFragment)
            chkAlarmRepeatMon.setOnCheckedChangeListener(this@AlarmConfigFragment)
            chkAlarmRepeatTues.setOnCheckedChangeListener(this@AlarmConfigFragment)
            chkAlarmRepeatWed.setOnCheckedChangeListener(this@AlarmConfigFragment)
            chkAlarmRepeatThur.setOnCheckedChangeListener(this@AlarmConfigFragment)
            chkAlarmRepeatFri.setOnCheckedChangeListener(this@AlarmConfigFragment)
            chkAlarmRepeatSat.setOnCheckedChangeListener(this@AlarmConfigFragment)
            chkAlarmRepeatSun.setOnCheckedChangeListener(this@AlarmConfigFragment)
        }
    }

    private fun setRepeatDaysVisibility(visible: Boolean) {
        // INVISIBLE keeps the table's layout space, so the buttons do not shift when repeat is
        // toggled.
        binding.alarmRepeatTable.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        if (visible) {
            // When the switch toggle calls this method, the listeners are already attached. Each
            // box that changes state then re-enters onCheckedChanged and writes its day back into
            // the entity.
            if (incomingAlarmReminder.allDaysRepeating()) {
                binding.apply {
                    chkAlarmRepeatAll.isChecked = true
                    chkAlarmRepeatMon.isChecked = true
                    chkAlarmRepeatTues.isChecked = true
                    chkAlarmRepeatWed.isChecked = true
                    chkAlarmRepeatThur.isChecked = true
                    chkAlarmRepeatFri.isChecked = true
                    chkAlarmRepeatSat.isChecked = true
                    chkAlarmRepeatSun.isChecked = true
                }

            } else {
                binding.apply {
                    chkAlarmRepeatMon.isChecked = incomingAlarmReminder.repeatMonday
                    chkAlarmRepeatTues.isChecked = incomingAlarmReminder.repeatTuesday
                    chkAlarmRepeatWed.isChecked = incomingAlarmReminder.repeatWednesday
                    chkAlarmRepeatThur.isChecked = incomingAlarmReminder.repeatThursday
                    chkAlarmRepeatFri.isChecked = incomingAlarmReminder.repeatFriday
                    chkAlarmRepeatSat.isChecked = incomingAlarmReminder.repeatSaturday
                    chkAlarmRepeatSun.isChecked = incomingAlarmReminder.repeatSunday
                }
            }
        }

    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.alarmRepeatSwitch -> {
                incomingAlarmReminder.repeatingDayEnabled = isChecked
                setRepeatDaysVisibility(isChecked)
            }
            // Does not store anything itself. Setting each day box fires this method again for
            // that day, which updates the entity day by day.
            R.id.chkAlarmRepeatAll -> {
                binding.apply {
                    chkAlarmRepeatMon.isChecked = isChecked
                    chkAlarmRepeatTues.isChecked = isChecked
                    chkAlarmRepeatWed.isChecked = isChecked
                    chkAlarmRepeatThur.isChecked = isChecked
                    chkAlarmRepeatFri.isChecked = isChecked
                    chkAlarmRepeatSat.isChecked = isChecked
                    chkAlarmRepeatSun.isChecked = isChecked
                }
            }
            // Days map to indexes with Sunday as 0 through Saturday as 6, matching the order of
            // the boxes.
            R.id.chkAlarmRepeatFri -> incomingAlarmReminder.setRepeatDayForIndex(5, isChecked)
            R.id.chkAlarmRepeatMon -> incomingAlarmReminder.setRepeatDayForIndex(1, isChecked)
            R.id.chkAlarmRepeatSat -> incomingAlarmReminder.setRepeatDayForIndex(6, isChecked)
            R.id.chkAlarmRepeatSun -> incomingAlarmReminder.setRepeatDayForIndex(0, isChecked)
            R.id.chkAlarmRepeatThur -> incomingAlarmReminder.setRepeatDayForIndex(4, isChecked)
            R.id.chkAlarmRepeatTues -> incomingAlarmReminder.setRepeatDayForIndex(2, isChecked)
            R.id.chkAlarmRepeatWed -> incomingAlarmReminder.setRepeatDayForIndex(3, isChecked)
        }
        // Done is disabled only when repeat is on with no day selected. For example, repeat on
        // with every day unchecked disables it, while repeat off enables it whatever the days are.
        binding.btnAlarmDone.isEnabled =
            incomingAlarmReminder.hasRepeatingDay() || !incomingAlarmReminder.repeatingDayEnabled
        // The listener is removed while the all box is synced, so that change does not cascade
        // back to the day boxes. Otherwise, unchecking Monday with every day checked would uncheck
        // the whole week.
        if (allDaysChecked()) {
            binding.chkAlarmRepeatAll.setOnCheckedChangeListener(null)
            binding.chkAlarmRepeatAll.isChecked = true
            binding.chkAlarmRepeatAll.setOnCheckedChangeListener(this)
        } else {
            binding.chkAlarmRepeatAll.setOnCheckedChangeListener(null)
            binding.chkAlarmRepeatAll.isChecked = false
            binding.chkAlarmRepeatAll.setOnCheckedChangeListener(this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the view to the fragment system.
        binding = AlarmConfigBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The toolbar's back arrow follows the same path as the system back action.
     */
    override fun onNavigationClick() {
        onBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and
        // is added again if the view is recreated.
        reminderViewModel.alarmConfigState.observe(viewLifecycleOwner, alarmConfigUiObserver)
    }

    override fun onTimeSet(
        view: TimePickerDialog,
        hourOfDay: Int,
        minute: Int,
        second: Int
    ) {
        // Seconds are set to zero. The firing date itself is computed only when Done is pressed.
        alarmTime = LocalTime(hourOfDay, minute, 0)
        showAlarmTime(alarmTime)
    }
}
