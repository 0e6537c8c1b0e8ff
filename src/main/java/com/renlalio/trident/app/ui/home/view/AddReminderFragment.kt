/*
 * Lets the user choose a reminder interval after a glucose warning and starts a timer for it.
 * onCreate reads the warning type from the arguments. configureViews then builds a number picker
 * labelled in minutes or hours and fills reminderIntervalRangeNumber in step with those labels.
 * The Continue handler maps the picker's value back through that array, converts it to
 * milliseconds, disables existing glucose timers and starts a new one. Both buttons log an
 * analytics event and return to the home screen.
 */
package com.renlalio.trident.app.ui.home.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.home.viewmodel.HomeFragmentViewModel
import com.renlalio.trident.app.ui.home.viewmodel.WarningIconType
import com.renlalio.trident.app.ui.reminders.viewModel.RemindersViewModel as ReminderViewModel
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import reminders.ReminderGlucoseType
import databinding.AddReminderBinding

class AddReminderFragment : AbbottBaseFragment() {
    private lateinit var binding: AddReminderBinding
    private lateinit var homeFragmentViewModel: HomeFragmentViewModel
    private lateinit var reminderViewModel: ReminderViewModel

    private val ONE_MINUTE_TIME = 1 * 60 * 1000L
    private val ONE_HOUR_TIME = 60 * ONE_MINUTE_TIME

    private lateinit var warningIconType: WarningIconType

    /**
     * Holds the interval for each picker position and is written while the labels are built. The
     * Continue handler reads it, so configureViews must have run first.
     */
    private lateinit var reminderIntervalRangeNumber: Array<Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        homeFragmentViewModel = ViewModelProvider(this)[HomeFragmentViewModel::class.java]
        reminderViewModel = ViewModelProvider(this)[ReminderViewModel::class.java]
        // Falls back to WARNING_LOW_GLUCOSE both when the argument is missing and when
        // fromRawValue returns null.
        warningIconType = WarningIconType.fromRawValue(
            arguments?.getInt(
                "WARNING_ICON_TYPE",
                WarningIconType.WARNING_LOW_GLUCOSE.rawValue
            ) ?: WarningIconType.WARNING_LOW_GLUCOSE.rawValue
        ) ?: WarningIconType.WARNING_LOW_GLUCOSE
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding = AddReminderBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureViews()
    }

    private fun configureViews() {
        binding.toolbar.toolbarLayout.setPageTitle(getString(R.string.addReminder))
        // Low and projected-low warnings get 2 choices in steps of 15, which gives 15 and 30
        // minutes. Any other type gets 4 choices in steps of 1, which gives 1 to 4 hours.
        val (numericRange, timeRange) = when (warningIconType) {
            WarningIconType.WARNING_LOW_GLUCOSE -> Pair(2, 15)
            WarningIconType.WARNING_PROJECTED_LOW_GLUCOSE -> Pair(2, 15)
            else -> {
                Pair(4, 1)
            }
        }

        binding.reminderIntervalPicker.minValue = 1
        binding.reminderIntervalPicker.maxValue = numericRange
        numberPickerTextSize(binding.reminderIntervalPicker)

        reminderIntervalRangeNumber = Array(numericRange) { 1 }
        binding.reminderIntervalPicker.displayedValues = Array(numericRange) { displayTimePosition ->
            val timeValue = (displayTimePosition * timeRange + timeRange)
            reminderIntervalRangeNumber[displayTimePosition] = timeValue

            // The label's unit must match the multiplier in the Continue handler: minutes for the
            // low types and hours otherwise.
            return@Array when (warningIconType) {
                WarningIconType.WARNING_LOW_GLUCOSE -> {
                    resources.getQuantityString(
                        R.plurals.abbrevDurationMins, timeValue, timeValue
                    )
                }

                WarningIconType.WARNING_PROJECTED_LOW_GLUCOSE -> {
                    resources.getQuantityString(
                        R.plurals.abbrevDurationMins, timeValue, timeValue
                    )
                }

                else -> {
                    resources.getQuantityString(
                        R.plurals.abbrevDurationHrs, timeValue, timeValue
                    )
                }
            }
        }

        // A value of 1 selects the first and shortest interval.
        binding.reminderIntervalPicker.value = 1

        initListeners()
    }

    private fun initListeners() {
        binding.buttonCancel.setOnClickListener {
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.TimerCreateCancel.key)
            NavigationHelper.navigateToHomeWithOptions(navController)
        }

        binding.buttonContinue.setOnClickListener {
            // Picker values start at 1 while array indices start at 0.
            val selectedValueIndex = binding.reminderIntervalPicker.value - 1
            val numberToMilliSeconds = when (warningIconType) {
                // For example, picker value 2 on a low warning gives 30 * 60,000 = 1,800,000 ms.
                // The largest hour choice, 4 hours, is 14,400,000 ms, so toInt does not overflow.
                WarningIconType.WARNING_LOW_GLUCOSE -> reminderIntervalRangeNumber[selectedValueIndex] * ONE_MINUTE_TIME
                WarningIconType.WARNING_PROJECTED_LOW_GLUCOSE -> reminderIntervalRangeNumber[selectedValueIndex] * ONE_MINUTE_TIME
                else -> reminderIntervalRangeNumber[selectedValueIndex] * ONE_HOUR_TIME
            }
            // Existing glucose timers are disabled before the new timer starts, so the new one
            // replaces them.
            reminderViewModel.disableGlucoseTimers()
            // The high-glucose type is recorded only for WARNING_HIGH_GLUCOSE. Every other type is
            // stored as low glucose, including any other hour-based type.
            reminderViewModel.startNewTimer(
                reminderViewModel.createTimerEntity(
                    intervalMillis = numberToMilliSeconds.toInt(),
                    description = getString(R.string.scanSensor),
                    intervalType = if (warningIconType == WarningIconType.WARNING_HIGH_GLUCOSE) ReminderGlucoseType.HIGH_GLUCOSE.value
                    else ReminderGlucoseType.LOW_GLUCOSE.value
                )
            )

            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReminderTimer.TimerCreateDone.key)
            NavigationHelper.navigateToHomeWithOptions(navController)
        }
    }
}
