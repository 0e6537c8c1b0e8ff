/*
 * Shows a glucose management indicator percentage and an mmol/mol value computed from historic
 * glucose readings, or a not-enough-data message when the readings fall short. renderData
 * overrides the base hook and asks GmiCalculator whether the readings are enough. If they are, it
 * fills and shows the percent and unit views; otherwise it hides them, shows the message and
 * clears the chart. The view binding is created in onCreateView from the base class's view, and
 * every later access uses safe calls, so updates made before binding are skipped.
 */
package com.renlalio.trident.app.ui.stats.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.stats.ChartLoadingFragment
import com.renlalio.trident.app.stats.RangeType
import com.renlalio.trident.app.ui.stats.StatsData
import com.renlalio.trident.app.ui.stats.StatsDataSource
import com.renlalio.trident.app.ui.widget.mpchart.model.GmiCalculator
import com.freestylelibre3.app.es.R
import numbers.NumberUtils
import databinding.GlucoseManagementIndicatorBinding
import java.text.NumberFormat

class GlucoseManagementIndicatorFragment : ChartLoadingFragment(StatsDataSource.HISTORIC_ONLY, RangeType.LOCAL) {

    /**
     * Null until onCreateView binds it, so any view update made while it is null does nothing.
     */
    private var fragmentStatsGlucoseManagementIndicatorBinding: GlucoseManagementIndicatorBinding? = null

    init {
        // The base class's minimum number of historic days is set to 5, the same number passed to
        // GmiCalculator below.
        minimumDaysOfHistoricalDataRequired = 5
    }


    private val gmiCalculator = GmiCalculator(5)

    override fun renderData(data: StatsData) {

        // Both branches switch the same views in opposite directions, so each render fully
        // replaces the previous screen state whichever way it goes.
        if (gmiCalculator.hasEnoughData(data.historicGlucoseReadings)) {
            showPercentLayout()
            showUnits()
            showGmiReportTitle()
            hideNotEnoughData()
            updateChartTime(data.chartTime)

            val gmiResult = gmiCalculator.calculate(data.historicGlucoseReadings)
            val gmi = gmiResult.first
            val eA1c = gmiResult.second

            // A new formatter is built on each render with exactly one fraction digit in the
            // default locale, so 7.0 shows as "7.0" and 6.84 as "6.8". The decimal separator
            // follows the locale.
            val percentFormat = NumberFormat.getNumberInstance().apply {
                minimumFractionDigits = GMI_PERCENT_DECIMAL_DIGITS
                maximumFractionDigits = GMI_PERCENT_DECIMAL_DIGITS
            }

            fragmentStatsGlucoseManagementIndicatorBinding?.gmiPercent?.text = percentFormat.format(gmi!!)

            val app = requireActivity()
            val resources = app.resources
            // A null eA1c falls back to 0.0 before it is rounded to the whole number passed to the
            // mmol/mol format string.
            val eA1cInt = NumberUtils.round(eA1c ?: 0.0)
            fragmentStatsGlucoseManagementIndicatorBinding?.units?.text = resources.getString(R.string.mmolPerMolFormatter, eA1cInt)
        } else {
            hidePercentLayout()
            hideUnits()
            hideGmiReportTitle()
            showNotEnoughData()
            clearChart()
        }
    }

    private fun hideNotEnoughData() {
        notEnoughData?.visibility = View.INVISIBLE
    }

    private fun hidePercentLayout() {
        fragmentStatsGlucoseManagementIndicatorBinding?.percentLayout?.visibility = View.INVISIBLE
    }

    private fun hideGmiReportTitle() {
        fragmentStatsGlucoseManagementIndicatorBinding?.gmiReportTitle?.visibility = View.INVISIBLE
    }

    private fun hideUnits() {
        fragmentStatsGlucoseManagementIndicatorBinding?.units?.visibility = View.INVISIBLE
    }

    private fun showNotEnoughData() {
        notEnoughData?.visibility = View.VISIBLE
    }

    private fun showPercentLayout() {
        fragmentStatsGlucoseManagementIndicatorBinding?.percentLayout?.visibility = View.VISIBLE
    }

    private fun showGmiReportTitle() {
        fragmentStatsGlucoseManagementIndicatorBinding?.gmiReportTitle?.visibility = View.VISIBLE
    }

    private fun showUnits() {
        fragmentStatsGlucoseManagementIndicatorBinding?.units?.visibility = View.VISIBLE
    }

    override fun getLayoutRes(): Int = R.layout.fragment_stats_glucose_management_indicator

    override fun getIconRes(): Int = R.drawable.ic_gmi

    override fun getTitleRes(): Int = R.string.gmi_info_title

    override fun getInfoMessageRes(): Int = R.string.gmi_info_msg

    override fun getInfoTitleRes(): Int = R.string.gmi_info_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Binds to the view returned by the base class, which must be non-null here and must
        // contain the views this binding expects.
        fragmentStatsGlucoseManagementIndicatorBinding = GlucoseManagementIndicatorBinding.bind(view!!)

        // The binding's root is the view it was bound to, so this returns the base class's view.
        return fragmentStatsGlucoseManagementIndicatorBinding?.root
    }

    companion object {
        /**
         * Used as both the minimum and the maximum fraction digits, so the percent always has one
         * decimal.
         */
        private const val GMI_PERCENT_DECIMAL_DIGITS = 1

        fun create(): GlucoseManagementIndicatorFragment = GlucoseManagementIndicatorFragment()
    }
}
