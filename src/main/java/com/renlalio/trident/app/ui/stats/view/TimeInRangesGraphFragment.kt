/*
 * Shows historic glucose readings as a column chart of time spent in each glucose range, and lets
 * the user switch between standard range bounds and bounds built from the custom target limits. A
 * chip tap flips selectCustomTimeInRangeReportFlag, restyles the chips through
 * updateRangeSelection and calls refreshChart. updateChart then recomputes the bounds, rebuilds
 * the X axis labels and summary text, and configures the axis of the inherited columnChart.
 * createEntries and getBarColors read the same flag, so bar values, colors and labels all follow
 * one selection. The flag is a fragment field, so it outlives the view, and onCreateView restyles
 * the chips from it.
 */
package com.renlalio.trident.app.ui.stats.view

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import chartrenderer.TimeInRangeXAxisRenderer
import com.renlalio.trident.app.stats.ColumnChartFragment
import com.renlalio.trident.app.ui.stats.StatsData
import com.renlalio.trident.app.ui.stats.StatsDataSource
import com.renlalio.trident.app.util.NumberParser
import com.renlalio.trident.app.util.navigateToDeepLink
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.google.android.material.chip.Chip
import app.glucose2.GlucoseFormat
import app.glucose2.GlucoseSettingsProvider
import timeinrange.TimeInRangeUtils
import app.units2.GlucoseUnit

class TimeInRangesGraphFragment : ColumnChartFragment(StatsDataSource.HISTORIC_ONLY) {
    /**
     * True means the custom range is shown. It starts true, so the custom report is the first one
     * displayed, and every chart callback below branches on it.
     */
    private var selectCustomTimeInRangeReportFlag = true

    companion object {
        /**
         * Returns a new fragment with no arguments, so the range mode always starts from the field
         * default.
         */
        fun create() :TimeInRangesGraphFragment{
            return TimeInRangesGraphFragment()
        }
    }


    // UI elements
    private lateinit var selectStandardTimeInRangeReportButton: Chip
    private lateinit var selectCustomTimeInRangeReportButton: Chip
    private lateinit var editTargetRangeButton: TextView
    /**
     * Nullable, yet onCreateView dereferences it with !!, so the inflated layout must contain
     * target_glucose_layout.
     */
    private var target_glucose_layout: ConstraintLayout? = null
    private lateinit var targetRangeTextLabel: TextView
    // Data holders
    // The default values for the bounds are used for the Standard range.
    private var bounds = AppCountryResolver.StandardRange.bounds()

    /**
     * Holds the indices i whose range label buildLabels dropped. Each one is inserted at the
     * front, so later indices come first.
     */
    private var missingBars = mutableListOf<Int>()

    /**
     * X axis labels shared by buildLabels, getXLabels and the axis setup in updateChart. Its size
     * also sets the axis span and the label count.
     */
    private val labels = mutableListOf<String>()


    /**
     * Calculate an array containing the boundaries of all ranges, lower and upper,
     * of either the custom or the standard range
     */
    private fun computeBounds(){
        val gf = GlucoseFormat()
        bounds = IntArray(5)
        bounds = AppCountryResolver.StandardRange.bounds()
        // Custom bounds keep the two lowest and the two highest standard bounds and rework the
        // middle. An extra bound is added only when the custom lower limit lies strictly between
        // bounds[1] and bounds[2], and the upper limit is capped at bounds[2]. The result has six
        // entries when the extra bound is added and five otherwise.
        if (selectCustomTimeInRangeReportFlag) {
            val customBounds = mutableListOf(bounds[0], bounds[1])
            // For example, in mg/dL a custom lower limit of 80 lying strictly between bounds[1]
            // and bounds[2] adds 79. A custom upper limit above bounds[2] is replaced by
            // bounds[2]. A lower limit at or below bounds[1] adds nothing.
            if (GlucoseSettingsProvider.customLowerLimit() > bounds[1] && GlucoseSettingsProvider.customLowerLimit() < bounds[2]) {
                customBounds.add(
                    if (GlucoseSettingsProvider.glucoseUnit() == GlucoseUnit.MG_PER_DECILITER) {
                        GlucoseSettingsProvider.customLowerLimit() - 1
                    } else {
                        (GlucoseSettingsProvider.customLowerLimit() - (gf.getGlucoseMilligramToMillimoleFactor() / 10.0)).toInt()
                    }
                )
            }
            customBounds.add(
                if (GlucoseSettingsProvider.customUpperLimit() < bounds[2]) {
                    GlucoseSettingsProvider.customUpperLimit()
                } else {
                    bounds[2]
                }
            )
            customBounds.add(bounds[3])
            customBounds.add(bounds[4])
            bounds = customBounds.toIntArray()
        }
    }

    /**
     * Build the labels for the X axis in the graph
     */
    private fun buildLabels(){
        // Recomputing first keeps the labels in step with the current flag.
        computeBounds()
        labels.clear()
        missingBars.clear()
        labels.add(getString(R.string.timeintarget_glucose_less_than, gf.format(bounds[0])))
        // Each adjacent pair of bounds gives one range label. The offsets passed to
        // formatSignedValue depend on position: -1 on the upper end of the first pair, and +1 on
        // the lower end from the third pair on. With five bounds there are at most six labels in
        // all, and with six bounds at most seven.
        for(i in 1 until bounds.size){
            val lower = gf.formatSignedValue(bounds[i-1].toLong(), if(i > 2) 1 else 0)!!
            val upper = gf.formatSignedValue(bounds[i].toLong(), if(i < 2) -1 else 0)!!
            // A pair whose formatted lower value parses above its upper value gets no label. Both
            // results are force-unwrapped, so each formatted string must parse as a number.
            if(NumberParser.parseDouble(lower)!! <= NumberParser.parseDouble(upper)!!){
                labels.add(getString(R.string.timeintarget_glucose_range, lower, upper))
            }
            else{
                missingBars.add(0, i)
            }
        }
        labels.add(getString(R.string.timeintarget_glucose_greater_than, gf.format(bounds[bounds.size-1])))
    }

    /**
     * Makes the target layout clickable and restyles the chips before refreshChart redraws with
     * the custom bounds.
     */
    private fun onCustomRangeClicked(view: View) {
        selectCustomTimeInRangeReportFlag = true
        target_glucose_layout?.isClickable = true
        updateRangeSelection()
        refreshChart()
    }

    /**
     * Makes the target layout non-clickable and restyles the chips before refreshChart redraws
     * with the standard bounds.
     */
    private fun onStandardRangeClicked(view: View) {
        selectCustomTimeInRangeReportFlag = false
        target_glucose_layout?.isClickable = false
        updateRangeSelection()
        refreshChart()
    }

    private fun onSettingsClicked(view: View) {
        // Opens the report settings screen through a deep link on the inherited navController.
        val deepLink = Uri.parse("app://settings_graph/reportSettingsFragment")
        navigateToDeepLink(navController, deepLink)
    }

    /**
     * editTargetRangeButton is visible only in custom mode. The selected chip gets a blue fill,
     * white text and the selected stroke width, while the other chip gets a white fill, the
     * primary text color and the unselected stroke.
     */
    private fun updateRangeSelection() {
        editTargetRangeButton.isVisible = selectCustomTimeInRangeReportFlag
        if (selectCustomTimeInRangeReportFlag) {
            // Custom range selected, uncolor others, color the selected
            selectStandardTimeInRangeReportButton.setChipBackgroundColorResource(R.color.white)
            selectStandardTimeInRangeReportButton.setTextColor(resources.getColor(R.color.theme_primary_text))
            selectStandardTimeInRangeReportButton.setChipStrokeWidthResource(R.dimen.chip_stroke_width_unselected)

            selectCustomTimeInRangeReportButton.setChipBackgroundColorResource(R.color.blue)
            selectCustomTimeInRangeReportButton.setTextColor(Color.WHITE)
            selectCustomTimeInRangeReportButton.setChipStrokeWidthResource(R.dimen.chip_stroke_width_selected)

            editTargetRangeButton.isVisible = selectCustomTimeInRangeReportFlag
            targetRangeTextLabel.setText(R.string.timeInTargetGlucoseRangeLabelCustom)


        } else {
            // Standard range selected, uncolor others, color the selected
            selectStandardTimeInRangeReportButton.setChipBackgroundColorResource(R.color.blue)
            selectStandardTimeInRangeReportButton.setTextColor(Color.WHITE)
            selectStandardTimeInRangeReportButton.setChipStrokeWidthResource(R.dimen.chip_stroke_width_selected)

            selectCustomTimeInRangeReportButton.setChipBackgroundColorResource(R.color.white)
            selectCustomTimeInRangeReportButton.setTextColor(resources.getColor(R.color.theme_primary_text))
            selectCustomTimeInRangeReportButton.setChipStrokeWidthResource(R.dimen.chip_stroke_width_unselected)

            editTargetRangeButton.isVisible = selectCustomTimeInRangeReportFlag
            targetRangeTextLabel.setText(R.string.timeInTargetGlucoseRangeLabelStandard)

        }
    }


    override fun getTitle(): Int{
        return R.string.time_in_target
    }

    override fun getInfoTitle(): Int{
        return R.string.time_in_target_info_title
    }

    override fun getInfoMessage(): Int{
        // Picks the message by comparing the unit's name resource with R.string.mgdl. Any other
        // unit gets the mmol text.
        if(GlucoseSettingsProvider.glucoseUnit().getUnitNameResId() == R.string.mgdl){
            return R.string.time_in_target_info_msg
        }
        return R.string.time_in_target_info_msg_mmol
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_stats_bar_chart
    }

    override fun getIconResId(): Int{
        return R.drawable.ic_time_in_ranges
    }

    override fun updateChart(data: StatsData?){
        // Calculate bounds and labels for the graph
        computeBounds()
        // Bounds and labels are rebuilt before super.updateChart, so anything that reads
        // getXLabels during the base update sees the current range.
        buildLabels()
        // Update the graph
        super.updateChart(data)
        // Change the text in the graph title to reflect the chosen range
        var upper = gf.format(180)
        var lower = gf.format(70)
        if(selectCustomTimeInRangeReportFlag){
            upper=gf.format(GlucoseSettingsProvider.customUpperLimit())
            lower=gf.format(GlucoseSettingsProvider.customLowerLimit())
        }
        chartSummary.text = getString(
            R.string.glucoseRangeFormat,
            lower,
            upper,
            getString(gf.unitLabelRes())
        )
        val dataSet = columnChart.barData
        // Axis styling is applied only when the base update produced bar data.
        if (dataSet != null) {
            // X axis customizations
            columnChart.description = null
            // Set the X axis range and label count so that all bars fit
            columnChart.xAxis.setAxisMinimum(-0.5f)
            // Bars sit at integer x starting from 0, so half a slot of padding on each side
            // centres them. Six labels give an axis from -0.5 to 5.5, and forcing the label count
            // to the same size puts one label under each bar.
            columnChart.xAxis.setAxisMaximum(labels.size-0.5f)
            columnChart.xAxis.setLabelCount(labels.size, true)
            columnChart.xAxis.setTextColor(ResourcesCompat.getColor(resources,R.color.graphLabelAxisColor, null))
            columnChart.xAxis.setTextSize(20f)
            columnChart.xAxis.setYOffset(15f)
            columnChart.xAxis.setValueFormatter(IndexAxisValueFormatter(labels))
            columnChart.extraTopOffset = 25f
            columnChart.extraLeftOffset = 100f
            columnChart.extraRightOffset = 50f

            for(value in dataSet.dataSets) {
                value.valueTextColor = ResourcesCompat.getColor(resources, R.color.black, null)
                value.valueTextSize = 18f
                value.valueTypeface = Typeface.DEFAULT_BOLD
            }

            // The custom X axis renderer receives the first data set, the chart and the current
            // glucose unit.
            val renderer= TimeInRangeXAxisRenderer(requireContext(), dataSet.getDataSetByIndex(0), columnChart, GlucoseSettingsProvider.glucoseUnit())
            columnChart.setXAxisRenderer(renderer)
        }
        // Refresh chart
        columnChart.invalidate()
    }

    override fun getXLabels(dateLabelFormatting: Boolean): List<String> {
        // Ignores dateLabelFormatting and returns the labels list object itself, so later rebuilds
        // in buildLabels show through it.
        return labels
    }

    override fun getBarColors(entries: List<BarEntry>?): List<Int> {
        // Colors come from TimeInRangeUtils for the selected mode. The entries argument is not
        // consulted.
        return TimeInRangeUtils.getBinColors(context, selectCustomTimeInRangeReportFlag)
    }

    override fun createEntries(data: StatsData): List<BarEntry> {
        // Creates one bar per value from calculateRoundedPercents for the selected mode, in order,
        // with x equal to its index. The second loop sets x to the index again.
        val timeInTargetValues = TimeInRangeUtils.calculateRoundedPercents(data.historicGlucoseReadings, selectCustomTimeInRangeReportFlag)
        val deviceEntries = mutableListOf<BarEntry>()
        for (i2 in timeInTargetValues.indices) {
            val numSecondsGlucose = timeInTargetValues[i2]
            deviceEntries.add(
                BarEntry(
                    i2.toFloat(),
                    numSecondsGlucose.toFloat()
                )
            )
        }
        // Reassign each entry's position to its index
        for (i in deviceEntries.indices) {
            deviceEntries[i].x = i.toFloat()
        }
        return deviceEntries
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base view is force-unwrapped, so super.onCreateView must return a view.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        // Initialize buttons
        selectStandardTimeInRangeReportButton = view.findViewById(R.id.standard_range_select_button)
        selectCustomTimeInRangeReportButton = view.findViewById(R.id.custom_range_select_button)
        editTargetRangeButton = view.findViewById(R.id.edit_target_glucose_range)
        target_glucose_layout = view.findViewById(R.id.target_glucose_layout)
        targetRangeTextLabel=view.findViewById(R.id.bar_chart_target_range_text)
        // Update the selected range button states every time the view is created
        updateRangeSelection()
        // Click listeners for range selection
        selectCustomTimeInRangeReportButton.setOnClickListener {
            onCustomRangeClicked(it)
        }
        selectStandardTimeInRangeReportButton.setOnClickListener {
            onStandardRangeClicked(it)
        }
        // Tapping the target layout opens report settings through onSettingsClicked.
        target_glucose_layout!!.setOnClickListener {
            onSettingsClicked(it)
        }

        return view
    }
}
