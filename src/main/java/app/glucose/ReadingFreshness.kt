package app.glucose

import java.util.Date
import kotlin.math.abs

/**
 * 300000 ms is five minutes, so a four-minute-old reading is fresh.
 */
const val maxWaitTime = 300000L

// True when the reading time is not in the past, or lies less than maxWaitTime milliseconds away from now.
fun GlucoseReading.isFresh() =
    Date().time <= readingTimeUTC.time || abs(Date().time - readingTimeUTC.time) < maxWaitTime
