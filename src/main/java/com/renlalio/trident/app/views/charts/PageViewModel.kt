package com.renlalio.trident.app.views.charts

/**
 * The texts a report page shows beside its chart.
 */
open class PageViewModel(val summaryText: String)
