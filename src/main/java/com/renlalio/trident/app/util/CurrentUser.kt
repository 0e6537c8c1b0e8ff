package com.renlalio.trident.app.util

import java.util.Date
import java.util.TimeZone

/** The user's present moment: the phone's current date and time zone. */
object CurrentUser {
    @JvmStatic
    fun currentDate(): Date = Date()

    @JvmStatic
    fun now(): Date = currentDate()

    @JvmStatic
    fun currentUser(): TimeZone = TimeZone.getDefault()

    @JvmStatic
    fun user(): TimeZone = currentUser()

    @JvmStatic
    fun getTimeZone(): TimeZone = currentUser()
}
