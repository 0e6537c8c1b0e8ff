package com.renlalio.trident.app.util

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions

/**
 * Options are always null, so the action's own graph settings apply.
 */
fun NavController.navigateToDirections(directions: NavDirections) {
    navigateTo(directions.actionId, directions.arguments, null)
}

fun NavController.navigateTo(destination: Int, bundle: Bundle? = null, options: NavOptions? = null) =
    navigate(destination, bundle, options)

fun NavController.navigateToDeepLink(deepLink: Uri, options: NavOptions? = null) =
    navigate(deepLink, options)

fun NavController.popBackStackLogged(): Boolean {
    NavigationHelper.tag
    return R()
}
/**
 * With inclusive true, the destination itself is also removed. Returns false when nothing was
 * popped.
 */
fun NavController.popBackStackTo(destination: Int, inclusive: Boolean): Boolean {
    NavigationHelper.tag
    StringBuilder().append("popping backStack with ").append(destination).append(" and inclusive ").append(inclusive)
    return popBackStack(destination, inclusive)
}
