/*
 * Gathers fixed navigation routes, each calling navigateTo with an action or destination id, an
 * optional one-string argument bundle and NavOptions that pop the back stack first. Many routes
 * pop up to nav_graph inclusively, which empties the root stack so the new screen has nothing
 * beneath it. The create-account routes instead pop up to, inclusively, the screen named in their
 * action, so that screen is replaced rather than stacked. tryNavigate only checks whether a
 * destination is already on the back stack, and the home and new-sensor routes use it to return to
 * an existing entry instead of pushing another.
 */
package com.renlalio.trident.app.util

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import com.renlalio.trident.app.TridentMainApplication
import com.freestylelibre3.app.es.R

object NavigationHelper {

    val tag: String = javaClass.name
    /**
     * Read once, when NavigationHelper is first accessed, from the application instance that
     * getInstance returns.
     */
    val appPackageName: String = TridentMainApplication.getInstance().applicationContext.packageName

    /**
     * getBackStackEntry throws IllegalArgumentException when the id is not on the back stack, so
     * this returns true only for a destination already present; nothing is navigated.
     */
    fun tryNavigate(navController: NavController, @IdRes destination: Int): Boolean {
        var isAbleToNavigate = true

        try {
            navController.getBackStackEntry(destination)
        } catch (exception: Exception) {
            isAbleToNavigate = false
        }

        return isAbleToNavigate
    }

    /**
     * Popping up to createAnAccountFragment inclusively removes that entry and everything above it
     * before the action adds its destination. For example, [..., createAnAccount, hipaa] loses
     * both entries, so moving back and forth does not pile up copies.
     */
    fun navigateHipaaToCreateAccount(navController: NavController) {
        navController.navigateTo(
            R.id.action_HipaaAcceptanceFragment_To_CreateAnAccountFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.createAnAccountFragment, true).build()
        )
    }

    fun navigateResearchToCreateAccount(navController: NavController) {
        navController.navigateTo(
            R.id.action_ResearchAcceptanceFragment_To_CreateAnAccountFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.createAnAccountFragment, true).build()
        )
    }

    /**
     * Popping nav_graph inclusively leaves the account graph with no root entries beneath it. The
     * screen name is carried as a string under accountGraphDestination, so any reader must use
     * that same key.
     */
    fun navigateToLibreViewAccountGraph(
        navController: NavController,
        destinationId: String
    ) {
        val navOptions: NavOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true).build()

        navController.navigateTo(
            R.id.action_Global_To_LibreViewAccountGraph,
            Bundle().apply {
                putString("accountGraphDestination", destinationId)
            },
            navOptions
        )
    }

    /**
     * Same pattern as the account-graph route, with the screen name under
     * agreementsGraphDestination.
     */
    fun navigateToAgreementsGraph(
        navController: NavController,
        destinationId: String
    ) {
        val navOptions: NavOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true).build()

        navController.navigateTo(
            R.id.action_Global_To_AgreementsGraph,
            Bundle().apply {
                putString("agreementsGraphDestination", destinationId)
            },
            navOptions
        )
    }

    /**
     * Navigates straight to any destination id after the root stack is cleared.
     */
    fun navigateToDestinationId(
        navController: NavController,
        @IdRes destinationId: Int
    ) {
        navController.navigateTo(
            destinationId,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.nav_graph, true).build()
        )
    }

    /**
     * Pops up to hipaaAcceptanceFragment inclusively, the counterpart of
     * navigateHipaaToCreateAccount, so the two screens replace each other instead of stacking.
     */
    fun navigateCreateAccountToHipaa(navController: NavController) {
        navController.navigateTo(
            R.id.action_CreateAnAccountFragment_To_HIPAAcceptanceFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.hipaaAcceptanceFragment, true).build()
        )
    }

    fun navigateToHomeFragment(navController: NavController) {
        navController.navigateTo(
            R.id.homeFragment,
            null,
            NavOptions.Builder().setPopUpTo(R.id.nav_graph, true).build()
        )
    }

    /**
     * Navigating to the root graph id opens its start destination, with the old root stack removed
     * first.
     */
    fun navigateToNavGraph(navController: NavController) {
        navController.navigateTo(
            R.id.nav_graph,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.nav_graph, true).build()
        )
    }

    fun navigateCreateAccountToPhoneWarnings(navController: NavController) {
        navController.navigateTo(
            R.id.action_CreateAnAccountFragment_To_PhoneWarningsAcceptanceFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.phoneWarningsAcceptanceFragment, true).build()
        )
    }

    fun navigateCreateAccountToPrivacyNotice(navController: NavController) {
        navController.navigateTo(
            R.id.action_CreateAnAccountFragment_To_PrivacyNoticeAcceptanceFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.privacyNoticeAcceptanceFragment, true).build()
        )
    }

    fun navigateCreateAccountToResearch(navController: NavController) {
        navController.navigateTo(
            R.id.action_CreateAnAccountFragment_To_ResearchAcceptanceFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.researchAcceptanceFragment, true).build()
        )
    }

    fun navigateToSensorActivation(
        navController: NavController,
        destinationId: String
    ) {
        val navOptions: NavOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true).build()

        navController.navigateTo(
            R.id.action_global_sensor_activation,
            Bundle().apply {
                putString("sensorActivationDestination", destinationId)
            },
            navOptions
        )
    }

    /**
     * Targets the graph id directly rather than an action and passes the screen name under
     * tutorialAppTourGraphDestination.
     */
    fun navigateToTutorialAppTour(
        navController: NavController,
        destinationId: String
    ) {
        val navOptions: NavOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true).build()

        navController.navigateTo(
            R.id.tutorial_apptour_graph,
            Bundle().apply {
                putString("tutorialAppTourGraphDestination", destinationId)
            },
            navOptions
        )
    }

    fun navigateToNewSensorApply(
        navController: NavController,
        destinationId: String
    ) {
        // An apply screen already on the back stack is returned to; otherwise the sensor
        // activation flow is entered with the given destination name.
        if (tryNavigate(navController, R.id.newSensorApplyFragment)) {
            // With inclusive false, the apply screen stays and only the entries above it are
            // removed.
            navController.popBackStackTo(R.id.newSensorApplyFragment, false)
        } else {
            navigateToSensorActivation(navController, destinationId)
        }
    }

    /**
     * Only the action id is taken from destination and its own arguments are not used, so args
     * alone, possibly null, reaches the screen.
     */
    fun navigateWithArgs(
        destination: NavDirections,
        navController: NavController,
        args: Bundle? = null
    ) {
        navController.navigateTo(destination.actionId, args)
    }

    fun navigateToUnitOfMeasurement(
        navController: NavController,
    ) {
        val navOptions: NavOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true).build()

        navController.navigateTo(
            R.id.action_Global_To_UnitOfMeasurement,
            null,
            navOptions
        )
    }

    fun navigateToHomeWithOptions(
        navController: NavController,
        vararg navOptions: NavOptions
    ) {
        // Only the first NavOptions is used and any others are ignored. The checks run in order,
        // so given options take precedence over an existing home entry.
        if (navOptions.isNotEmpty()) {
            // Sets custom navOptions
            navController.navigateTo(
                R.id.action_global_homeFragment,
                null,
                navOptions[0]
            )
        } else if (tryNavigate(navController, R.id.homeFragment)) {
            // Pops the nav stack back to home
            navController.popBackStackTo(R.id.homeFragment, false)
        } else {
            // Default navigation to home
            navController.navigateTo(R.id.action_global_homeFragment)
        }
    }

    fun navigateToSensorActivationWithArgs(
        navController: NavController,
        args: Bundle? = null,
        vararg navOptions: NavOptions
    ) {
        // args are passed in both branches. The else branch navigates without options.
        if (navOptions.isNotEmpty()) {
            navController.navigateTo(
                R.id.action_global_sensor_activation,
                args,
                navOptions[0]
            )
        } else {
            navController.navigateTo(R.id.action_global_sensor_activation, args)
        }
    }

    /**
     * Returns null when there is no current destination or it defines no such action, and Unit
     * after navigating. Checking first avoids the IllegalArgumentException that navigate throws
     * for an unknown action id.
     */
    fun navigateIfActionExists(
        destination: NavDirections,
        navController: NavController,
        args: Bundle? = null,
        options: NavOptions? = null
    ): Unit? =
        navController.currentDestination?.run {
            // Checks if action exists on current destination before navigating
            getAction(destination.actionId)?.let {
                navController.navigateTo(destination.actionId, args, options)
            }
        }
}
