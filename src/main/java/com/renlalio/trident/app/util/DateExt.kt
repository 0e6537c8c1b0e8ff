package com.renlalio.trident.app.util

import java.util.Calendar
import java.util.Date

/** This date moved by amount of the Calendar field. */
fun Date.add(field: Int, amount: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(field, amount)
    return calendar.time
}

fun Date.addDays(days: Int): Date = add(Calendar.DATE, days)
