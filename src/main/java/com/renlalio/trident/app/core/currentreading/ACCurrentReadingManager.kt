package com.renlalio.trident.app.core.currentreading

import app.glucose.GlucoseReading
import com.renlalio.trident.app.frameworks.alarms.events.AMEvent
import glucose.DBRealtimeReadingEvent

/** The latest glucose reading; a no-measurement alarm event clears it. */
object ACCurrentReadingManager {
    @Volatile
    var currentReading: GlucoseReading? = null
        private set

    fun setCurrentReading(event: DBRealtimeReadingEvent) {
        currentReading = GlucoseReading(event)
    }

    fun setCurrentReading(event: AMEvent?) {
        currentReading = null
    }
}
