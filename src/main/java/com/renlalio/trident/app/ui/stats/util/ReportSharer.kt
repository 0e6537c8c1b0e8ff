package com.renlalio.trident.app.ui.stats.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

/** Builds the intent that sends a report's image to another app. */
interface ReportSharer {
    fun createShareIntent(_applicationContext: Context, reportScreenBitmap: Bitmap, reportName: String, dateHeader: String,
                          onError: (Throwable) -> Unit): Intent?
}
