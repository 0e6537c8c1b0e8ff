package com.renlalio.trident.app.views.charts

/**
 * A report page's texts led by one summary line.
 */
class SummaryPageViewModel(val summary: String) : PageViewModel(summary)
