package com.renlalio.trident.app.util

import com.renlalio.trident.app.frameworks.core.AppClock
import java.util.Date

/** The present moment as the app clock gives it. */
object TimeZoneUtil {
    @JvmStatic
    fun now(): Date = Date(AppClock.currentTimeMillis())
}
