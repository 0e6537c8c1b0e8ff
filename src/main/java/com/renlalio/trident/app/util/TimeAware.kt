package com.renlalio.trident.app.util

import org.joda.time.DateTime

/** A logbook entry placed in time: a note or a time-zone change. */
interface TimeAware {
    val entryDateTime: DateTime
}
