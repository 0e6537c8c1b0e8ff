package com.renlalio.trident.app.ui.home.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.glucose.GlycemicAlarmStatus
import app.glucose.SensorReading.RangeStatus
import app.glucose2.GlucoseFormat
import app.glucose2.GlucoseLevel
import app.glucose2.GlucoseReading
import app.glucose2.GlucoseSettingsProvider
import app.glucose2.Trend
import banner.BannerReason
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.database.managers.GlucoseReadingManager
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.home.viewmodel.HomeFragmentViewModel
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel
import com.renlalio.trident.app.ui.home.viewmodel.WarningIconType
import com.renlalio.trident.app.ui.home.viewmodel.buildGlucoseAlarmText
import com.renlalio.trident.app.ui.stats.SelectNoteDialogFragment
import databinding.DashboardFragmentBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ranges.ResultRange
import java.util.Date

/**
 * Home's content: the glucose banner (current value in the chosen unit, trend arrow and the colour
 * of its level, or why there is no value) and the graph of the last hours with the notes on it.
 * Shows what HomeFragment decided, which resumes before it, and then each banner update its view
 * model sends while home is shown. Offers adding a note while the latest reading has none; a tap on
 * the graph's note markers lists those notes for editing.
 */
class DashboardFragment : Fragment() {

    private lateinit var binding: DashboardFragmentBinding

    private val homeFragmentViewModel: HomeFragmentViewModel by viewModels(ownerProducer = { requireParentFragment() }, factoryProducer = {
        Bootstrapper.getHomeFragmentViewModelFactory()
    })

    private val scanBannerViewModel: ScanBannerViewModel by viewModels(ownerProducer = { requireParentFragment() }, factoryProducer = {
        Bootstrapper.getScanBannerViewModelFactory()
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DashboardFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        homeFragmentViewModel.getBannerAndGraph().observe(viewLifecycleOwner) { showBannerAndGraph(it) }
        binding.buttonAddNote.setOnClickListener {
            findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToNoteEntryFragment().actionId,
                bundleOf("LogBookSourcePage" to "HomeFragment"))
        }
        binding.glucoseGraph.onNotesTapped = { notes ->
            SelectNoteDialogFragment.newInstance(notes.map { it.id }.toIntArray()).show(childFragmentManager, null)
        }
    }

    override fun onResume() {
        super.onResume()
        showBannerAndGraph()
        viewLifecycleOwner.lifecycleScope.launch {
            val note = withContext(Dispatchers.IO) { DashboardNotesEntityLoader().load() }
            binding.buttonAddNote.visibility = if (note == null) View.VISIBLE else View.GONE
        }
    }

    /** Takes over the banner of [state], then shows the banner and the graph. */
    private fun showBannerAndGraph(state: HomeFragmentViewModel.BannerState? = null) {
        when (state) {
            is HomeFragmentViewModel.BannerState.BannerUpdate -> {
                scanBannerViewModel.bannerReading = state.bannerReading
                homeFragmentViewModel.setLastReadingTime(state.realTimeUTC)
                SensorEntityManager.getActiveSensor()
                    ?.let { GlucoseReadingManager.getReadingBySensorAndLifeCount(it.serialNumber, state.bannerReading.lifeCount) }
                    ?.let { homeFragmentViewModel.setReading(it) }
                binding.buttonAddNote.visibility = if (state.addNote) View.VISIBLE else View.GONE
            }
            HomeFragmentViewModel.BannerState.WarmingUp -> scanBannerViewModel.bannerReading.show(BannerReason.ZeroReading)
            HomeFragmentViewModel.BannerState.Unavailable -> scanBannerViewModel.bannerReading.showSensorError(
                AppCore.getSensorState()?.sensorError ?: SensorState.SensorError.SENSOR_EXPIRED)
            null -> Unit
        }
        try {
            updateGlucoseBanner()
        } catch (e: Exception) {
            DashboardGlucoseBannerError(e)
        }
        updateGraph()
    }

    private fun updateGlucoseBanner() {
        val banner = scanBannerViewModel.bannerReading
        if (banner.bannerReason != BannerReason.None || banner.sensorError != SensorState.SensorError.SENSOR_NO_ERROR) {
            binding.glucoseValue.text = ""
            binding.glucoseUnit.text = ""
            binding.trendArrow.visibility = View.INVISIBLE
            binding.buttonSetReminder.visibility = View.GONE
            binding.glucoseBanner.setGlucoseLevelClassification(GlucoseLevel.GLUCOSE_SIGNAL_SENSOR)
            binding.bannerMessage.text = getString(when (banner.bannerReason) {
                BannerReason.SignalLoss -> R.string.homeBannerSignalLoss
                BannerReason.ZeroReading -> R.string.homeBannerNoReading
                BannerReason.BleOff -> R.string.homeBannerBleOff
                BannerReason.AppPermissionsRequired -> R.string.homeBannerPermissions
                BannerReason.None -> R.string.homeBannerSensorError
            })
            return
        }
        val reading = homeFragmentViewModel.getReading()
        // A reading home shows counts as viewed in the sensor usage report.
        reading.getSensorSerialNumber()?.let { GlucoseReadingManager.updateViewedBlocking(it, reading.getLifeCount()) }
        val glucoseFormat = GlucoseFormat()
        binding.glucoseValue.text = glucoseFormat.format(banner.glucoseValue())
        binding.glucoseUnit.setText(glucoseFormat.unitLabelRes())
        binding.glucoseBanner.setGlucoseLevelClassification(GlucoseReading(banner).toGlucoseRange())
        showTrend(reading.getTrendArrow() ?: Trend.NOT_DETERMINED)
        val alarmStatus = reading.getGlycemicAlarmStatus() ?: GlycemicAlarmStatus.ALARM_NOT_DETERMINED
        binding.bannerMessage.text = scanBannerViewModel.buildGlucoseAlarmText(alarmStatus, banner.glucoseValue(), 0.0,
            resultRange(reading.getReadingRange()), resultRange(reading.getUserReadingRange()),
            GlucoseSettingsProvider.getTargetLow(), GlucoseSettingsProvider.getTargetHigh())
        val warning = warningFor(alarmStatus)
        binding.buttonSetReminder.visibility = if (warning == WarningIconType.NONE) View.GONE else View.VISIBLE
        binding.buttonSetReminder.setOnClickListener {
            findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToAddReminderFragment().actionId,
                bundleOf("WARNING_ICON_TYPE" to warning.rawValue))
        }
    }

    private fun showTrend(trend: Trend) {
        val (rotation, description) = when (trend) {
            Trend.FALLING_QUICKLY -> 90f to R.string.trendFallingQuickly
            Trend.FALLING -> 45f to R.string.trendFalling
            Trend.STABLE -> 0f to R.string.trendStable
            Trend.RISING -> -45f to R.string.trendRising
            Trend.RISING_QUICKLY -> -90f to R.string.trendRisingQuickly
            Trend.NOT_DETERMINED -> 0f to 0
        }
        binding.trendArrow.visibility = if (description == 0) View.INVISIBLE else View.VISIBLE
        binding.trendArrow.rotation = rotation
        binding.trendArrow.contentDescription = if (description == 0) null else getString(description)
    }

    private fun resultRange(status: RangeStatus?): ResultRange = when (status) {
        RangeStatus.belowRange -> ResultRange.BelowRange
        RangeStatus.aboveRange -> ResultRange.AboveRange
        else -> ResultRange.InRange
    }

    private fun warningFor(status: GlycemicAlarmStatus): WarningIconType = when (status) {
        GlycemicAlarmStatus.LOW_GLUCOSE -> WarningIconType.WARNING_LOW_GLUCOSE
        GlycemicAlarmStatus.PROJECTED_LOW_GLUCOSE -> WarningIconType.WARNING_PROJECTED_LOW_GLUCOSE
        GlycemicAlarmStatus.PROJECTED_HIGH_GLUCOSE -> WarningIconType.WARNING_PROJECTED_HIGH_GLUCOSE
        GlycemicAlarmStatus.HIGH_GLUCOSE -> WarningIconType.WARNING_HIGH_GLUCOSE
        else -> WarningIconType.NONE
    }

    /** The readings and notes of the last [GRAPH_HOURS] hours. */
    private fun updateGraph() {
        val to = Date()
        val from = Date(to.time - GRAPH_HOURS * 60 * 60 * 1000L)
        binding.glucoseGraph.setData(GlucoseReadingManager.getCurrentReadingsInRange(from, to),
            NotesManager.getNotesInRange(from, to, false), from, to)
    }

    companion object {
        private const val GRAPH_HOURS = 12

        fun newInstance(): DashboardFragment = DashboardFragment()
    }
}
