package com.renlalio.trident.app.frameworks.core

import java.util.Date

/** The app's clock; every time stamp the app stores comes from here. */
object AppClock {
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /** Whole seconds since the epoch. */
    @JvmStatic
    fun currentTimeSeconds(): Long = currentTimeMillis() / 1000

    @JvmStatic
    fun getCurrentTime(): Date = Date(currentTimeMillis())

    val currentTime: Date
        @JvmName("currentTime") get() = getCurrentTime()
}
