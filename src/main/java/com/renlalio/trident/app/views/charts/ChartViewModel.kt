package com.renlalio.trident.app.views.charts

/**
 * The points a report chart draws.
 */
interface ChartViewModel<T> {
    val entries: List<T>
}
