package com.renlalio.trident.app.util

import java.util.Date
import java.util.TimeZone

/** The phone's clock and time zone, as the app reads them. */
interface TimeOsFunctions {
    fun getCurrentDate(): Date
    fun getCurrentTimeZone(): TimeZone
}
