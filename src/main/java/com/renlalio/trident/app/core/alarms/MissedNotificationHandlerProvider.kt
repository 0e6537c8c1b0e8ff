/*
 * Fetches the MissedNotificationHandler from Bootstrapper anew on every call.
 */
package com.renlalio.trident.app.core.alarms

import com.renlalio.trident.app.startup.Bootstrapper

private fun missedNotificationHandlerProvider(): MissedNotificationHandler =
    Bootstrapper.getMissedNotificationHandler()
