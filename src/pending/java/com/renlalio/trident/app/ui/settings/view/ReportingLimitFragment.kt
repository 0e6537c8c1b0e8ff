package com.renlalio.trident.app.ui.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.glucose2.GlucoseSettingsProvider
import units.GlucoseUnit
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.settings.viewModel.ReportingLimitViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.freestylelibre3.app.es.R
import databinding.ReportingLimitBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportingLimitFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    private lateinit var binding: ReportingLimitBinding
    private val reportingLimitViewModel by viewModels<ReportingLimitViewModel> { Bootstrapper.reportingLimitViewModelFactory }

    /**
     * Rebinds both pickers only on LoadedUiState and ignores every other state. The starting
     * positions come from GlucoseSettingsProvider, not from the state object.
     */
    private val reportingLimitUiObserver = Observer<ReportingLimitViewModel.ReportingLimitUiState> {
        if (it == ReportingLimitViewModel.ReportingLimitUiState.LoadedUiState) {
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
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so it
        // never touches a binding from an earlier view.
        reportingLimitViewModel.uiState.observe(viewLifecycleOwner, reportingLimitUiObserver)
        initializeUi()
    }

    private fun initializeUi(){
        val title = getString(R.string.reportingLimitsTitle)
        binding.toolbar.toolbarLayout.setup(this, title,  R.drawable.ic_arrow_back)
        updateUnitsLabel()
    }

    private fun submitLowRange() {
        // Sends the picker's position, a 0-based index into the low list, rather than the label
        // shown.
        reportingLimitViewModel.setLowRange(binding.reportRangeLow.value)
    }

    private fun submitHighRange() {
        reportingLimitViewModel.setHighRange(binding.reportRangeHigh.value)
    }

    private fun bindLowRange(value: Int) {
        // Picker positions run from 0 to size - 1 over the value list. For example, 5 values give
        // maxValue = 4. The value is set last so it lands inside the range just configured.
        binding.reportRangeLow.displayedValues = reportingLimitViewModel.getLowLabels().toTypedArray()
        binding.reportRangeLow.minValue = 0
        binding.reportRangeLow.maxValue = (reportingLimitViewModel.getLowValues().size - 1)
        numberPickerTextSize(binding.reportRangeLow)
        binding.reportRangeLow.value = reportingLimitViewModel.indexFor(value, ReportingLimitViewModel.RangeBound.Low)
    }

    private fun bindHighRange(value: Int) {
        binding.reportRangeHigh.displayedValues = reportingLimitViewModel.getHighLabels().toTypedArray()
        binding.reportRangeHigh.minValue = 0
        binding.reportRangeHigh.maxValue = (reportingLimitViewModel.getHighValues().size - 1)
        numberPickerTextSize(binding.reportRangeHigh)
        binding.reportRangeHigh.value = reportingLimitViewModel.indexFor(value, ReportingLimitViewModel.RangeBound.High)
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    /**
     * With no stored unit, or a unit not listed here, the label and the view model's unit state
     * are left unchanged.
     */
    private fun updateUnitsLabel() {
        SettingsManager.getGlucoseUnit()?.let {
            when (it) {
                GlucoseUnit.MMOL_PER_LITER, GlucoseUnit.MMOL_PER_LITER_APPROXIMATE -> {
                    reportingLimitViewModel.setMgPerDeciliter(false)
                    binding.units.text = it.displayName(requireContext())
                    reportingLimitViewModel.onMmolPerLiterSelected()
                }

                GlucoseUnit.MG_PER_DECILITER -> {
                    reportingLimitViewModel.setMgPerDeciliter(true)
                    binding.units.text = it.displayName(requireContext())
                    reportingLimitViewModel.onMgPerDeciliterSelected()
                }

                else -> {}
            }
        }
        // Called outside the let so that Save is wired even when no unit is stored.
        setupSaveButton()
    }

    private fun setupSaveButton() {
        binding.btnReportSettingsSave.setOnClickListener {
            // Low is submitted before high, and navigation waits until both calls return. The
            // launch is tied to the fragment's lifecycle.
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
