package com.renlalio.trident.app.util

import android.content.Context

/** Helpers for the alarms-unavailable failure texts. */
object AuFailureListUtils {

    /** The app's name as the phone shows it. */
    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()
}
