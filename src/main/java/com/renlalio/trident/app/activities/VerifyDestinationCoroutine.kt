/*
 * Navigates to the destination carried by the launching intent's notification, and does nothing
 * when the intent carries none.
 */
package com.renlalio.trident.app.activities

import android.content.Intent
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R

suspend fun verifyDestinationCoroutine(
    launchingIntent: Intent,
    activity: TridentMainActivity
) {
    val actionId = NotificationUtils.getDestinationForNotification(launchingIntent)
    if (actionId != null) {
        // The home action goes through NavigationHelper.navigateToNavGraph, and any other action
        // id is navigated to directly.
        if (actionId == R.id.action_global_homeFragment) {
            NavigationHelper.navigateToNavGraph(activity.defaultNavigator)
        } else {
            activity.defaultNavigator.navigateTo(actionId)
        }
    }
}
