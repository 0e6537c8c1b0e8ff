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

    /** True when date has passed. */
    @JvmStatic
    fun isExpired(date: Date): Boolean = date.before(Date())

    /** date as local date and time, e.g. "2024-05-01 08:30:00". */
    @JvmStatic
    fun format(date: Date): String = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(date)

    @JvmStatic
    fun year(date: Date): Int = Calendar.getInstance().apply { time = date }.get(Calendar.YEAR)

    /** The month of date, zero-based as Calendar and the date picker count it. */
    @JvmStatic
    fun month(date: Date): Int = Calendar.getInstance().apply { time = date }.get(Calendar.MONTH)

    @JvmStatic
    fun dayOfMonth(date: Date): Int = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH)

    /** The whole years from date of birth to now (a birthday still ahead this year is not counted). */
    @JvmStatic
    fun yearsBetween(now: Date, dateOfBirth: Date): Int =
        org.joda.time.Years.yearsBetween(org.joda.time.LocalDate.fromDateFields(dateOfBirth), org.joda.time.LocalDate.fromDateFields(now)).years
}
