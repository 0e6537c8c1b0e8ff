package com.renlalio.trident.app.views.charts

/**
 * One point of a report chart: its position on the x axis (e.g. the hour of the day) and its value.
 */
open class ChartData(val x: Float, val y: Float)
