package com.renlalio.trident.app.views.charts

/**
 * The daily patterns chart model: the median glucose (mg/dL) of each hour of the day.
 */
class DailyPatternsViewModel(override val entries: List<ChartData>) : ChartViewModel<ChartData>
