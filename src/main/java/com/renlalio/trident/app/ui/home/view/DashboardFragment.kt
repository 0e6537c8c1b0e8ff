package com.renlalio.trident.app.ui.home.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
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
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.home.viewmodel.HomeFragmentViewModel
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel
import com.renlalio.trident.app.ui.home.viewmodel.WarningIconType
import com.renlalio.trident.app.ui.home.viewmodel.buildGlucoseAlarmText
import databinding.DashboardFragmentBinding
import ranges.ResultRange
import java.util.Date

/**
 * Home's content: the glucose banner (current value in the chosen unit, trend arrow and the colour
 * of its level, or why there is no value) and the graph of the last hours with the notes on it.
 * Shows what HomeFragment decided, which resumes before it.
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

    override fun onResume() {
        super.onResume()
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
