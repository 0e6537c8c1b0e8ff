package com.renlalio.trident.app.util

import java.util.Calendar
import java.util.Date

object DateUtil {
    /** date moved by amount of the Calendar field. */
    @JvmStatic
    fun adjustDate(date: Date, field: Int, amount: Int): Date =
        Calendar.getInstance().apply { time = date; add(field, amount) }.time

    /** date moved by the given minutes. */
    @JvmStatic
    fun offsetBy(date: Date, minutes: Int): Date = adjustDate(date, Calendar.MINUTE, minutes)
}
