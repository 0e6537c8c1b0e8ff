/*
 * Runs the reminders screen, which has a timer row with a switch, a hot/cold row with no switch, a
 * list of alarm reminders and a next-reminder banner. Data comes from a RemindersViewModel shared
 * across the reminders navigation graph, through a LiveData observer registered in onViewCreated.
 * startObserving in onViewCreated and stopObserving in onDestroyView must stay paired. Each UI
 * state either fills the rows and list or navigates to a config screen with a bundle the view
 * model built. After nearly every change, updateNextReminderText rebuilds the banner from all
 * reminders using ReminderHelper.findNextReminder.
 */
package com.renlalio.trident.app.ui.reminders.view

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.reminders.viewModel.RemindersViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.DateUtil
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import reminders.ReminderGlucoseType
import reminders.ReminderHelper
import reminders.ReminderType
import adapters.ReminderAdapter
import databinding.RemindersBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import dateformat.DateFormatter
import java.util.Locale

class RemindersFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener, ReminderListener {
    private lateinit var binding: RemindersBinding

    private lateinit var reminderAdapter: ReminderAdapter

    /**
     * Scoped to reminders_graph, so every destination in that graph that asks for this view model
     * gets the same instance, and its state survives going to the config screens and back.
     */
    private val remindersViewModel: RemindersViewModel by navGraphViewModels(R.id.reminders_graph)

    /**
     * Logs the toggle, then lets the view model flip the timer. A null result ends the coroutine
     * with no UI change. A checked result starts the countdown, and an unchecked one resets it to
     * the placeholder.
     */
    private val timerCheckBoxListener =
        CompoundButton.OnCheckedChangeListener { _, isChecked ->
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.ToggleScanSensor.key)
            lifecycleScope.launch {
                // The toggle runs off the main thread. Because lifecycleScope resumes on the main
                // dispatcher, the view updates below run back on the UI thread.
                val reminder = withContext(Dispatchers.Default) {
                    remindersViewModel.toggleTimer(isChecked)
                } ?: return@launch
                if (isChecked) {
                    showEnabledTimerReminder(reminder)
                } else {
                    updateTimerCountdown(null)
                }
                updateNextReminderText()
            }
        }

    /**
     * Maps each view-model state to UI work. The two Add states only navigate and leave the
     * current views as they are.
     */
    private val remindersUiObserver =
        Observer<RemindersViewModel.RemindersUiState> { uiState ->
            when (uiState) {
                is RemindersViewModel.RemindersUiState.RemindersLoaded -> {
                    showActiveReminders(uiState.timerReminderList)
                    updateReminderList(uiState.alarmReminderList)
                }

                is RemindersViewModel.RemindersUiState.AlarmRemindersOnly -> {
                    updateReminderList(uiState.alarmReminderList)
                }

                is RemindersViewModel.RemindersUiState.AddAlarmUi -> {
                    navController.navigateTo(
                        destination = R.id.reminderFragment_To_alarmConfigFragment,
                        bundle = uiState.alarmReminderBundle,
                    )
                }

                is RemindersViewModel.RemindersUiState.AddTimerUi -> {
                    navController.navigateTo(
                        destination = R.id.reminderFragment_To_timerConfigFragment,
                        bundle = uiState.timerBundle,
                    )
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is bound to this fragment's lifecycle, so it only intercepts back while the
        // fragment is started. It replaces default back handling with a jump to the nav graph.
        requireActivity().let {
            it.onBackPressedDispatcher.addCallback(
                this,
            ) {
                processBackPressed()
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(
            view,
            savedInstanceState,
        )

        // Builds the views and the adapter before the observer is attached. updateReminderList
        // calls into the lateinit adapter, which throws if the adapter is not yet assigned.
        initializeUi()

        remindersViewModel.remindersUiState.observe(
            viewLifecycleOwner,
            remindersUiObserver,
        )

        // Must be balanced by stopObserving in onDestroyView, or the view model would keep
        // observing after this view is gone.
        remindersViewModel.startObserving()

        // Runs each time the view is created, so the prompt comes back on every visit while
        // notifications stay disabled.
        showNotificationsDisabledDialog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        remindersViewModel.stopObserving()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the banner on return, so a countdown or date that passed while the screen was
        // hidden is recomputed from current data.
        updateNextReminderText()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container.
        binding = RemindersBinding.inflate(
            inflater,
            container,
            false,
        )

        return binding.root
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.reminders, R.drawable.ic_menu)
        binding.toolbar.toolbarLayout.setAccessibilityContentDescription(0)
        setupTimerViews()
        setupRecyclerView()
        setupAddButton()
    }

    private fun setupRecyclerView() {
        binding.reminderList.layoutManager = LinearLayoutManager(
            requireContext(),
            RecyclerView.VERTICAL,
            false,
        )
        binding.reminderList.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                RecyclerView.VERTICAL,
            ),
        )

        reminderAdapter =
            ReminderAdapter(
                requireContext(),
                mutableListOf(),
                this,
            )
        binding.reminderList.adapter = reminderAdapter
    }

    private fun setupTimerViews() {
        // The header's text is uppercased at runtime using the device's default locale.
        binding.txtTimerHeader.text = binding.txtTimerHeader.text.toString().uppercase(Locale.getDefault())
        binding.reminderTimerLayout.timerSwitch.setOnCheckedChangeListener(timerCheckBoxListener)
        binding.reminderTimerLayout.reminderTimerConstraintLayout.setOnClickListener(::onTimerRowClicked)
        binding.hotColdReminderTimerLayout.reminderTimerConstraintLayout.setOnClickListener(::onHotColdRowClicked)
        // Hot/cold reminders have no toggle.
        binding.hotColdReminderTimerLayout.timerSwitch.visibility = View.GONE
    }

    /**
     * The argument tells the view model which row was tapped: true for the timer row, false for
     * the hot/cold row.
     */
    private fun onTimerRowClicked(view: View) {
        remindersViewModel.timerSectionClick(true)
    }

    private fun onHotColdRowClicked(view: View) {
        remindersViewModel.timerSectionClick(false)
    }

    private fun setupAddButton() {
        binding.btnAddReminder.setOnClickListener(::onAddReminderClicked)
    }

    override fun onNavigationClick() {
        tridentMainViewModel.shouldToggleDrawer()
    }

    private fun onAddReminderClicked(view: View) {
        ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.AddReminder.key)
        remindersViewModel.startNewAlarm()
    }

    private fun updateReminderList(reminders: List<ReminderEntity>?) {
        // A null or empty list returns before setItems, so the adapter keeps the items it last
        // held and the banner is not refreshed from here.
        if (reminders.isNullOrEmpty()) return

        reminderAdapter.setItems(reminders.toMutableList())
        updateNextReminderText()
    }

    private fun updateNextReminderText() {
        // With no next reminder, the banner's countdown is reset and it shows the
        // no-active-reminders text instead.
        val result = ReminderHelper.findNextReminder(remindersViewModel.getAllReminders()) ?: run {
            binding.txtNextReminder.reset()
            binding.txtNextReminder.setText(R.string.noActiveReminders)

            return
        }

        // Avoid leftover Chronometer state from the previous countdown.
        binding.txtNextReminder.reset()

        // Timer reminders get a live countdown with a prefix and a suffix. Alarm reminders get a
        // static sentence with a formatted date.
        if (result.reminderType == ReminderType.TIMER.value) {
            binding.txtNextReminder.setTextPrefix(getString(R.string.nextReminderPrompt))

            // An AUTOMATIC timer's suffix reads ", " plus the check-glucose string. Any other
            // interval type uses the reminder's own description, for example ", Before lunch".
            if (result.intervalType == ReminderGlucoseType.AUTOMATIC.ordinal) {
                binding.txtNextReminder.setTextSuffix(
                    String.format(
                        ", %s",
                        getString(R.string.checkGlucose),
                    ),
                )
            } else {
                binding.txtNextReminder.setTextSuffix(String.format(", %s", result.description))
            }

            // The countdown target is the expiry time in epoch milliseconds, taken from the Date
            // in expiryTime.
            binding.txtNextReminder.startCountDown(result.expiryTime.time)
        } else if (result.reminderType == ReminderType.REMINDER.value) {
            val scheduleDate = result.expiryTime

            // Format flags passed to DateFormatter.
            val formattationStyle =
                if (!DateUtil.isExpired(
                        scheduleDate,
                    )
                ) {
                    3
                } else {
                    1
                }

            // nextAlarmPrompt takes two format arguments: the formatted schedule date and the
            // reminder description.
            val nextAlarmString =
                getString(
                    R.string.nextAlarmPrompt,
                    DateFormatter.format(
                        requireContext(),
                        DateTime(scheduleDate.time),
                        formattationStyle,
                    ),
                    result.description,
                )
            binding.txtNextReminder.text = nextAlarmString
        }
    }

    /**
     * Picks the first AUTOMATIC reminder as the timer and the last HIGH_GLUCOSE or LOW_GLUCOSE
     * reminder as hot/cold. The hot/cold pick is dropped if its expiry is already in the past, so
     * an expired hot/cold entry counts as absent.
     */
    private fun showActiveReminders(activeRemindersList: List<ReminderEntity>?) {
        activeRemindersList?.let { activeReminders ->

            val timerReminder =
                activeReminders.firstOrNull { reminderEntity ->
                    reminderEntity.intervalType == ReminderGlucoseType.AUTOMATIC.value
                }

            val hotColdReminder =
                activeReminders.lastOrNull { reminderEntity ->
                    reminderEntity.intervalType == ReminderGlucoseType.HIGH_GLUCOSE.value || reminderEntity.intervalType == ReminderGlucoseType.LOW_GLUCOSE.value
                }?.takeUnless { DateTime(it.expiryTime).isBeforeNow }

            // With neither present, for example a list holding only an expired LOW_GLUCOSE entry,
            // the hot/cold row is hidden, the countdown shows its placeholder, the switch is
            // unchecked and the banner shows no reminders.
            if (timerReminder == null && hotColdReminder == null) {
                binding.hotColdReminderTimerLayout.reminderTimerConstraintLayout.visibility = View.GONE

                updateTimerCountdown(null)

                DialogUtils.setSwitchChecked(
                    binding.reminderTimerLayout.timerSwitch,
                    false,
                    timerCheckBoxListener,
                )

                binding.txtNextReminder.setText(R.string.noActiveReminders)

                return
            }

            // An enabled timer shows a running countdown. A disabled one shows its description,
            // and its countdown is reset to the placeholder.
            timerReminder?.let {
                if (it.enabled) {
                    showEnabledTimerReminder(it)
                } else {
                    showTimerReminder(it)
                }
            }

            // When hotColdReminder is null but a timer exists, the hot/cold row is left as it was.
            // A disabled hot/cold reminder hides the row.
            hotColdReminder?.let {
                if (it.enabled) {
                    showHotColdReminder(it)
                } else {
                    hideHotColdTimer()
                }
            }
        }
    }

    /**
     * Sets the switch through DialogUtils.setSwitchChecked, passing the listener along with the
     * new state.
     */
    private fun showTimerReminder(reminder: ReminderEntity) {
        binding.reminderTimerLayout.txtTimerLabel.text = reminder.description
        DialogUtils.setSwitchChecked(
            binding.reminderTimerLayout.timerSwitch,
            reminder.enabled,
            timerCheckBoxListener,
        )
        updateTimerCountdown(null)
    }

    /**
     * The label switches to the check-glucose text and the countdown runs toward the reminder's
     * expiry time.
     */
    private fun showEnabledTimerReminder(reminder: ReminderEntity) {
        binding.reminderTimerLayout.txtTimerLabel.text = getString(R.string.checkGlucose)
        DialogUtils.setSwitchChecked(binding.reminderTimerLayout.timerSwitch, reminder.enabled, timerCheckBoxListener)

        updateNextReminderText()

        val scheduledTime = DateTime(reminder.expiryTime)
        updateTimerCountdown(scheduledTime)
    }

    /**
     * Shows the hot/cold label and refreshes the banner. updateHotColdCountdown then makes the row
     * visible and starts its countdown.
     */
    private fun showHotColdReminder(reminder: ReminderEntity) {
        binding.hotColdReminderTimerLayout.txtTimerLabel.text = getString(R.string.checkGlucose)
        updateNextReminderText()
        updateHotColdCountdown(DateTime(reminder.expiryTime))
    }

    private fun hideHotColdTimer() {
        binding.hotColdReminderTimerLayout.reminderTimerConstraintLayout.visibility = View.GONE

        updateHotColdCountdown(null)
    }

    /**
     * A null time stops the countdown and shows dashes in place of the digits.
     */
    private fun updateTimerCountdown(scheduledTime: DateTime?) {
        if (scheduledTime != null) {
            binding.reminderTimerLayout.txtTimerCountDown.startCountDown(scheduledTime.millis)
        } else {
            binding.reminderTimerLayout.txtTimerCountDown.reset()

            binding.reminderTimerLayout.txtTimerCountDown.text = "--:--:--"
        }
    }

    /**
     * A non-null time shows the row and starts the countdown. The switch is hidden again so this
     * row never offers a toggle. A null time hides the whole row.
     */
    private fun updateHotColdCountdown(scheduledTime: DateTime?) {
        if (scheduledTime != null) {
            binding.hotColdReminderTimerLayout.reminderTimerConstraintLayout.visibility = View.VISIBLE

            binding.hotColdReminderTimerLayout.txtTimerCountDown.startCountDown(scheduledTime.millis)

            with(binding.hotColdReminderTimerLayout) {
                timerSwitch.visibility = View.GONE
            }
        } else {
            binding.hotColdReminderTimerLayout.reminderTimerConstraintLayout.visibility = View.GONE
        }
    }

    /**
     * Opens alarm config in modify mode, passing the entity as a Serializable. The key and action
     * strings are written here as literals, separate from the bundles the view model builds.
     */
    override fun onReminderEditRequested(reminder: ReminderEntity) {
        val args =
            Bundle().apply {
                putString("FIELD_ALARM_REMINDER_ACTION", "ALARM_REMINDER_ACTION_MODIFY")
                putSerializable("FIELD_ALARM_ENTITY", reminder)
            }
        navController.navigateTo(
            R.id.reminderFragment_To_alarmConfigFragment,
            args,
        )
    }

    /**
     * Only logs the toggle and refreshes the banner. The enabled state itself is not changed in
     * this method.
     */
    override fun onAlarmToggled(
        isChecked: Boolean,
        reminder: ReminderEntity,
    ) {
        ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.ToggleAlarm.key)
        updateNextReminderText()
    }

    /**
     * Deletes through the view model and uses the returned list. The timer switch stands in for "a
     * timer is active": with an empty list and the switch off, the banner shows no reminders
     * without asking ReminderHelper.
     */
    override fun onReminderListChanged(reminder: ReminderEntity) {
        val updatedReminderList = remindersViewModel.deleteReminder(reminder)
        val isTimerEnabled = binding.reminderTimerLayout.timerSwitch.isChecked

        if (updatedReminderList.isEmpty() && !isTimerEnabled) {
            binding.txtNextReminder.reset()
            binding.txtNextReminder.setText(R.string.noActiveReminders)
        } else {
            updateNextReminderText()
        }
    }

    private fun processBackPressed() {
        NavigationHelper.navigateToNavGraph(navController)
    }

    /**
     * Returns at once when notifications are enabled. Otherwise it offers OK, which dismisses the
     * dialog and opens the settings page, or Cancel, which only dismisses it.
     */
    private fun showNotificationsDisabledDialog() {
        if (NotificationUtils.areAppNotificationsEnabled()) return

        DialogUtils.showDialog(requireContext()) {
            setMessage(getString(R.string.notifications_disabled))

            setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
                openNotificationSettings()
            }
            setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
        }
    }

    /**
     * Builds an intent for the system's per-app notification settings page, naming this app's
     * package in EXTRA_APP_PACKAGE.
     */
    private fun openNotificationSettings() {
        val intent =
            Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
            }
        startActivity(intent)
    }
}
