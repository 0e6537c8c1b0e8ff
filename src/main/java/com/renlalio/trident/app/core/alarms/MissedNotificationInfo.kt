/*
 * Carries a missed notification's channel, title, message and icon; only channelId is nullable.
 */
package com.renlalio.trident.app.core.alarms

data class MissedNotificationInfo(
    val channelId: String?,
    val title: String,
    val message: String,
    val smallIcon: Int
)
