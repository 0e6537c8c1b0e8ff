package com.renlalio.trident.app.ui.stats.util

/** Makes a shared report's file name from its name and date header. */
interface ReportNameFormatter {
    fun formatName(reportName: String, dateHeader: String): String
}
