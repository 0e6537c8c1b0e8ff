/*
 * Shows a settings screen where the user picks low and high reporting limits with two number
 * pickers. When the view is created it sets up the toolbar, puts the view model into mg/dL or mmol
 * mode from the saved glucose unit, and wires the save button. It then waits for the view model's
 * loaded state to fill each picker from the view model's label and value lists and to preselect
 * the stored range indexes. Save sends both picker indexes to the view model, low first and then
 * high, and then navigates back.
 */
package com.renlalio.trident.app.ui.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.glucose2.GlucoseSettingsProvider
import app.units2.GlucoseUnit
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.settings.viewModel.ReportingLimitsViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.freestylelibre3.app.es.R
import databinding.ReportingLimitBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportingLimitFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    private lateinit var binding: ReportingLimitBinding
    /**
     * The view model is scoped to this fragment and built by the Bootstrapper factory, so it
     * survives view recreation inside the same fragment.
     */
    private val reportingLimitViewModel by viewModels<ReportingLimitsViewModel> { Bootstrapper.viewModelFactory() }

    /**
     * Every state except LoadedUiState is ignored, so the pickers stay unconfigured until the view
     * model reports it has loaded.
     */
    private val reportingLimitUiObserver = Observer<ReportingLimitsViewModel.ReportingLimitUiState> {
        if (it == ReportingLimitsViewModel.ReportingLimitUiState.LoadedUiState) {
            bindLowRange(GlucoseSettingsProvider.lowRangeIndex)
            bindHighRange(GlucoseSettingsProvider.highRangeIndex)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ReportingLimitBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because the observer is tied to viewLifecycleOwner, it is removed when the view is
        // destroyed and added again on the next onViewCreated.
        reportingLimitViewModel.getReportingLimitsUiLiveEvent().observe(viewLifecycleOwner, reportingLimitUiObserver)
        initializeUi()
    }

    private fun initializeUi(){
        val title = getString(R.string.reportingLimitsTitle)
        binding.toolbar.toolbarLayout.setPageTitleWithBackAction(this, title,  R.drawable.ic_arrow_back)
        updateUnitsLabel()
    }

    private fun submitLowRange() {
        // The picker index is sent, not the text it shows.
        reportingLimitViewModel.applyLowestValue(binding.reportRangeLow.value)
    }

    private fun submitHighRange() {
        reportingLimitViewModel.applyHighestValue(binding.reportRangeHigh.value)
    }

    private fun bindLowRange(value: Int) {
        // The labels come from the text list, but the range comes from the number list.
        // NumberPicker needs at least as many labels as range slots, so the text list must not be
        // shorter than the number list.
        binding.reportRangeLow.displayedValues = reportingLimitViewModel.lowestValueRangeText.toTypedArray()
        binding.reportRangeLow.minValue = 0
        // The range is built from index positions. For example, 5 numbers give a picker range of
        // 0..4.
        binding.reportRangeLow.maxValue = (reportingLimitViewModel.lowestValueRangeNumber.size - 1)
        numberPickerTextSize(binding.reportRangeLow)
        // The value is set only after the range, so the chosen index falls within the new
        // min..max.
        binding.reportRangeLow.value = reportingLimitViewModel.findIndex(value, ReportingLimitsViewModel.RangeBound.Low)
    }

    private fun bindHighRange(value: Int) {
        binding.reportRangeHigh.displayedValues = reportingLimitViewModel.highestValueRangeText.toTypedArray()
        binding.reportRangeHigh.minValue = 0
        binding.reportRangeHigh.maxValue = (reportingLimitViewModel.highestValueRangeNumber.size - 1)
        numberPickerTextSize(binding.reportRangeHigh)
        binding.reportRangeHigh.value = reportingLimitViewModel.findIndex(value, ReportingLimitsViewModel.RangeBound.High)
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    private fun updateUnitsLabel() {
        SettingsManager.glucoseUnit?.let {
            when (it) {
                // Both mmol variants use the same mmol pickers and label.
                GlucoseUnit.MMOL_PER_LITER, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE -> {
                    reportingLimitViewModel.setMgDl(false)
                    binding.units.text = it.getDisplayName(requireContext())
                    reportingLimitViewModel.setupMmolPickers()
                }

                GlucoseUnit.MG_PER_DECILITER -> {
                    reportingLimitViewModel.setMgDl(true)
                    binding.units.text = it.getDisplayName(requireContext())
                    reportingLimitViewModel.setupMgPickers()
                }

                else -> {}
            }
        }
        setupSaveButton()
    }

    private fun setupSaveButton() {
        binding.btnReportSettingsSave.setOnClickListener {
            // lifecycleScope cancels this work if the fragment's lifecycle ends. The low and high
            // submits both finish on the main thread before navigating back.
            lifecycleScope.launch {
                withContext(Dispatchers.Main){
                    submitLowRange()
                    submitHighRange()
                }
                onBackPressed()
            }
        }
    }
}
