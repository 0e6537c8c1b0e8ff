/*
 * Shows a form for creating or editing a reminder timer, driven by an action string and an
 * optional ReminderEntity taken from the fragment arguments. initializeUi reads those arguments
 * before setting up the label, buttons and duration spinner, whose choices depend on the entity's
 * glucose type. Start turns the spinner position into milliseconds and either creates and starts a
 * timer or updates the existing one through the view model. The screen closes only when the
 * observed timerConfigState reports TimerConfigDone.
 */
package com.renlalio.trident.app.ui.reminders.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.reminders.viewModel.RemindersViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.DateTimeHelper
import com.renlalio.trident.app.util.popBackStackLogged
import com.freestylelibre3.app.es.R
import databinding.FragmentTimerConfigBinding
import org.joda.time.Duration
import reminders.ReminderGlucoseType

/**
 * Lets the user create a new reminder timer or modify an existing one.
 */
class TimerConfigFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

  private lateinit var binding: FragmentTimerConfigBinding

  /**
   * Position 7 in defaultOptions is 8 hours. The low and high lists are shorter, so the bounds
   * check in setupDurationSpinner skips preselection for them.
   */
  private val DEFAULT_TIMER_INTERVAL_SELECTION = 7
  private val MILLISECONDS_IN_AN_HOUR = 3600 * 1000

  private var timerEntity: ReminderEntity? = null
  private lateinit var timerAction: String

  /**
   * Scoped to reminders_graph, so this instance is shared with the graph's other fragments for as
   * long as the graph is on the back stack.
   */
  private val reminderViewModel: RemindersViewModel by navGraphViewModels(R.id.reminders_graph)

  private val defaultOptions = arrayOf(
      Duration.standardHours(1),
      Duration.standardHours(2),
      Duration.standardHours(3),
      Duration.standardHours(4),
      Duration.standardHours(5),
      Duration.standardHours(6),
      Duration.standardHours(7),
      Duration.standardHours(8),
      Duration.standardHours(9),
      Duration.standardHours(10),
      Duration.standardHours(11),
      Duration.standardHours(12)
  )

  private val lowGlucoseOptions = arrayOf(
      Duration.standardMinutes(15),
      Duration.standardMinutes(30),
  )

  private val highGlucoseOptions = arrayOf(
      Duration.standardHours(1),
      Duration.standardHours(2),
      Duration.standardHours(3),
      Duration.standardHours(4)
  )

  /**
   * A null entity, which is the add case, or an unlisted type falls back to defaultOptions. The
   * spinner and getDurationMillis both call this, so a position means the same duration in each.
   */
  private fun getDurationOptions() = when (timerEntity?.timerType) {
    ReminderGlucoseType.LOW_GLUCOSE -> lowGlucoseOptions
    ReminderGlucoseType.HIGH_GLUCOSE -> highGlucoseOptions
    ReminderGlucoseType.AUTOMATIC -> defaultOptions
    else -> defaultOptions
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View {
    binding = FragmentTimerConfigBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initializeUi()

    // Setup our observable for reminder config state
    reminderViewModel.timerConfigState.observe(viewLifecycleOwner, remindersUiObserver)
  }

  private fun bindButtonListeners() {
    binding.btnCancelTimer.setOnClickListener {
      onCancelTimerClick(it)
    }

    binding.btnStartTimer.setOnClickListener {
      onStartTimerClick(it)
    }
  }

  private fun onCancelTimerClick(view: View) {
    // Any action other than this exact string is logged as an edit cancel.
    if (timerAction == "TIMER_ACTION_ADD") {
      ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.TimerCreateCancel.key)
    } else {
      ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.TimerCreateEditCancel.key)
    }

    // No navigation here; closing waits for the view model's state.
    reminderViewModel.cancelTimerCreation()
  }

  override fun onNavigationClick() {onBackPressed()}

  private fun initializeUi() {
    // Setup the toolbar
    binding.toolbar.toolbarLayout.setup(this, R.string.setReminder, R.drawable.ic_arrow_back)

    // This argument must be present, because casting a missing value to a non-null String fails.
    timerAction = arguments?.getString("FIELD_TIMER_ACTION") as String
    // Yields null when the argument is absent or not a ReminderEntity.
    timerEntity = arguments?.getSerializable("FIELD_TIMER_ENTITY") as? ReminderEntity

    // These steps read timerEntity, so they must run after the arguments are parsed.
    configureTimerLabel()
    bindButtonListeners()
    setupDurationSpinner()
  }

  private fun onStartTimerClick(view: View) {
    // A position in getDurationOptions(), the same list the adapter was built from.
    val selectedTimerDuration = binding.spinnerTimerDuration.selectedItemPosition
    val updatedIntervalMillis: Int

    // An action matching neither string saves nothing and logs nothing.
    when {
      timerAction == "TIMER_ACTION_ADD" -> {
        updatedIntervalMillis = getDurationMillis(selectedTimerDuration)
        val updatedTimer = reminderViewModel.createTimerEntity(updatedIntervalMillis, binding.editTimerLabel.text.toString())
        // Make sure this timer gets started
        reminderViewModel.startNewTimer(updatedTimer)
        ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.TimerCreateDone.key)
      }
      timerAction == "TIMER_ACTION_MODIFY" -> {
        // If the entity is missing in modify mode, nothing is saved or logged.
        timerEntity?.let {
          updatedIntervalMillis = getDurationMillis(selectedTimerDuration)
          val updatedTimer = reminderViewModel.updateTimerEntity(it, updatedIntervalMillis, binding.editTimerLabel.text.toString())
          "updatedTimer->$updatedTimer"
          reminderViewModel.updateExistingTimer(updatedTimer)
          ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.TimerCreateEditDone.key)
        }
      }
    }
    // Navigation back happens in the observer once the view model reports the config is done
  }


  private fun setupDurationSpinner() {
    val durationStrings = ArrayList<String>()
    getDurationOptions().forEach { durationStrings.add(DateTimeHelper.formatDuration(requireContext(), it)) }
    val spinnerAdapter = ArrayAdapter(requireContext(), R.layout.spinneritem_large, durationStrings)
    binding.spinnerTimerDuration.adapter = spinnerAdapter

    // Preselect if specific interval provided, otherwise use the default selection
    val preselectedTimerDurationIndex = timerEntity?.intervalMillis?.toSpinnerIndex()
    // If the index is beyond the adapter count, the spinner keeps its initial first position. For
    // example, a HIGH_GLUCOSE entity with no interval uses default 7, which exceeds the count of
    // 4.
    if ((preselectedTimerDurationIndex ?: DEFAULT_TIMER_INTERVAL_SELECTION) <= binding.spinnerTimerDuration.adapter.count) {
      binding.spinnerTimerDuration.setSelection(preselectedTimerDurationIndex ?: DEFAULT_TIMER_INTERVAL_SELECTION)
    }
  }

  // Configures the timer label based on the entity's description and timer type
  private fun configureTimerLabel() {
    // With no entity at all, this is also true, so a new timer gets the locked default label.
    if (timerEntity?.description.isNullOrBlank()) {
      // No description: show the default label and lock it
      binding.txtConfigTimerHeader.visibility = View.GONE
      binding.editTimerLabel.setText(R.string.checkGlucose)
      binding.editTimerLabel.isEnabled = false
    } else {
      binding.editTimerLabel.setText(timerEntity?.description)
    }

    // configure reminder
    when (timerEntity?.timerType) {
      // AUTOMATIC replaces any description with the default text, even one set just above.
      ReminderGlucoseType.AUTOMATIC -> {
        binding.txtConfigTimerHeader.visibility = View.GONE
        binding.editTimerLabel.setText(R.string.checkGlucose)
        binding.editTimerLabel.isEnabled = false
      }
      // The field is hidden, but onStartTimerClick still reads its text as the label to save.
      ReminderGlucoseType.LOW_GLUCOSE -> {
        binding.editTimerLabel.visibility = View.GONE
      }
      ReminderGlucoseType.HIGH_GLUCOSE -> {
        binding.editTimerLabel.visibility = View.GONE
      }
      else -> {
        // Leave alone
      }
    }
  }

  // Convert an interval duration (millis) to a spinner index
  // These would be the indexes equivalent to the default duration option array
  private fun Int.toSpinnerIndex(): Int = if (this < MILLISECONDS_IN_AN_HOUR) {
    // Under one hour is a position in lowGlucoseOptions (30 minutes is index 1), else the default
    // index. Otherwise whole hours minus one give the position in the hourly options: 3 hours =
    // 10,800,000 ms, divided by 3,600,000 is 3, so index 2.
    lowGlucoseOptions.indexOfFirst { it.millis == toLong() }.takeIf { it >= 0 } ?: DEFAULT_TIMER_INTERVAL_SELECTION
  } else {
    ((this / MILLISECONDS_IN_AN_HOUR) - 1)
  }

  /**
   * Navigates back once the timer configuration is done
   */
  private val remindersUiObserver = Observer<RemindersViewModel.TimerConfigUiState> { onRemindersUiState(it) }

  private fun onRemindersUiState(uiState: RemindersViewModel.TimerConfigUiState) {
    // Every other state is ignored.
    if (uiState is RemindersViewModel.TimerConfigUiState.TimerConfigDone) {
      navController.popBackStackLogged()
    }
  }

  private fun getDurationMillis(index: Int): Int {
    // The spinner is built from the same list, so the index stays in range. Position 2 of
    // defaultOptions gives 3 hours, which is 10,800,000. The largest option, 12 hours, is
    // 43,200,000 and fits in an Int.
    return getDurationOptions()[index].millis.toInt()
  }
}
