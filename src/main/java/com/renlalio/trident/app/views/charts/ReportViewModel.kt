package com.renlalio.trident.app.views.charts

/**
 * A report page's chart model (null without data) and its texts.
 */
class ReportViewModel<C, P>(val chart: C?, val page: P)
