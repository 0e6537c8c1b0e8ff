/*
 * Wraps NavController navigation and back-stack popping in extension functions and repeats them as
 * top-level functions that take the controller as their first argument. Every path ends in
 * navigate or popBackStack on the controller, with null options when none are given.
 */
package com.renlalio.trident.app.util

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions

/**
 * Uses the action id and arguments carried by the directions, with no NavOptions.
 */
fun NavController.navigateToDirections(directions: NavDirections) {
    navigateTo(directions.actionId, directions.arguments, null)
}

fun NavController.navigateTo(destination: Int, bundle: Bundle? = null, options: NavOptions? = null) =
    navigate(destination, bundle, options)

fun NavController.navigateWithArgs(destination: Int, args: Bundle?) = navigateTo(destination, args)

fun NavController.navigateToDeepLink(deepLink: Uri, options: NavOptions? = null) =
    navigate(deepLink, options)

/**
 * Returns true when at least one entry was popped.
 */
fun NavController.popBackStackLogged(): Boolean {
    NavigationHelper.tag
    return popBackStack()
}
/**
 * With inclusive true the destination itself is popped too. Returns false, leaving the stack
 * unchanged, when the destination is not on the back stack.
 */
fun NavController.popBackStackTo(destination: Int, inclusive: Boolean): Boolean {
    NavigationHelper.tag
    StringBuilder().append("popping backStack with ").append(destination).append(" and inclusive ").append(inclusive)
    return popBackStack(destination, inclusive)
}

/**
 * The JVM name differs because the extension above already compiles to a static
 * navigateToDirections(NavController, NavDirections), which this function would otherwise clash
 * with.
 */
@JvmName("navigateToDirectionsOn")
fun navigateToDirections(navController: NavController, directions: NavDirections) =
    navController.navigateToDirections(directions)

@JvmName("navigateToOn")
fun navigateTo(navController: NavController, destination: Int, bundle: Bundle? = null, options: NavOptions? = null) =
    navController.navigateTo(destination, bundle, options)

fun navigateToDestination(navController: NavController, destination: Int, bundle: Bundle? = null) =
    navController.navigateTo(destination, bundle)

fun navigateWithOptions(navController: NavController, destination: Int, bundle: Bundle?, options: NavOptions?) =
    navController.navigateTo(destination, bundle, options)

@JvmName("navigateToDeepLinkOn")
fun navigateToDeepLink(navController: NavController, deepLink: Uri, options: NavOptions? = null) =
    navController.navigateToDeepLink(deepLink, options)

@JvmName("popBackStackLoggedOn")
fun popBackStackLogged(navController: NavController): Boolean = navController.popBackStackLogged()

@JvmName("popBackStackToOn")
fun popBackStackTo(navController: NavController, destination: Int, inclusive: Boolean): Boolean =
    navController.popBackStackTo(destination, inclusive)
