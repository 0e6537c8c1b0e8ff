package com.renlalio.trident.app.util

import android.content.Context
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.frameworks.utils.Logger

/** Helpers for the alarms-unavailable failure texts. */
object AuFailureListUtils {

    /** The app's name as the phone shows it. */
    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    /** Whether the failing conditions differ from those of the last check. */
    fun hasChanged(last: List<AlarmConditionFailure>, current: List<AlarmConditionFailure>): Boolean = last != current

    /** Logs the failing conditions when they differ from those of the last check. */
    fun logChange(logger: Logger, tag: String, last: List<AlarmConditionFailure>, current: List<AlarmConditionFailure>) {
        if (hasChanged(last, current)) logger.debug(tag, "alarm conditions failing: $last -> $current")
    }
}
