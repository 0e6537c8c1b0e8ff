package com.renlalio.trident.app.util

import java.util.TimeZone

object TimeZoneUtils {
    /** A copy of zone, so that later changes to the default zone don't reach it. */
    @JvmStatic
    fun timeZoneOf(zone: TimeZone): TimeZone = zone.clone() as TimeZone
}
