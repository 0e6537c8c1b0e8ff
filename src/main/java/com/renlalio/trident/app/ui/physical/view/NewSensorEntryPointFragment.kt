/*
 * Shows nothing of its own and only routes the new-sensor flow. When it attaches, it reads its
 * navigation arguments to pick the next step and navigates there. It also removes itself from the
 * back stack, and it logs an IllegalArgumentException from navigation instead of letting it
 * propagate.
 */
package com.renlalio.trident.app.ui.physical.view

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R

class NewSensorEntryPointFragment : Fragment() {

    private val navArgs: NewSensorEntryPointFragmentArgs by navArgs()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // An unrecognised destination falls to the else branch. For example,
        // "newSensorScanFragment" selects the scan action.
        val destinationActionId = when (navArgs.sensorActivationDestination) {
            NEW_SENSOR_WARM_UP_FRAGMENT -> {
                R.id.action_NewSensorEntryPointFragment_to_NewSensorWarmUpFragment
            }

            NEW_SENSOR_SCAN_FRAGMENT -> R.id.action_NewSensorEntryPointFragment_to_NewSensorScanFragment
            NEW_SENSOR_APPLY_FRAGMENT -> R.id.action_NewSensorEntryPointFragment_to_NewSensorApplyFragment
            else -> {
                // Unknown destination: the apply step, or warm-up while the sensor is warming up
                if (!navArgs.sensorIsWarmingUp)
                    R.id.action_NewSensorEntryPointFragment_to_NewSensorApplyFragment
                else
                    R.id.action_NewSensorEntryPointFragment_to_NewSensorWarmUpFragment
            }
        }

        // Inclusive pop-up removes this entry fragment, so pressing back on the next screen skips
        // it.
        val navOptionsToPopUpToThisFragment: NavOptions = NavOptions.Builder()
            .setPopUpTo(R.id.newSensorEntryPointFragment, true)
            .build()

        try {
            // True only for the apply action with no child fragment tagged
            // "NewSensorApplyFragment". If the apply action is chosen and such a child exists,
            // neither branch below runs and no navigation happens.
            val newSensorApplyFragmentNotFound = (destinationActionId == R.id.action_NewSensorEntryPointFragment_to_NewSensorApplyFragment &&
                    childFragmentManager.findFragmentByTag("NewSensorApplyFragment") == null)

            when {
                newSensorApplyFragmentNotFound -> {
                    // The apply step is reached through SensorApplyDestination's action, not
                    // through the raw action id.
                    val action = SensorApplyDestination.actionToNewSensorApplyFragment()
                    NavigationHelper.navigateIfActionExists(action, findNavController(), null, navOptionsToPopUpToThisFragment)
                }

                // Every non-apply step navigates directly by its action id, with the same pop-up
                // options.
                destinationActionId != R.id.action_NewSensorEntryPointFragment_to_NewSensorApplyFragment -> {
                    navigateTo(findNavController(), destinationActionId, null, navOptionsToPopUpToThisFragment)
                }
            }
        } catch (e: IllegalArgumentException) {
            // The exception is printed and then logged under this class's canonical name.
            e.printStackTrace()
            Logger.error(this::class.java.canonicalName, e.toString())
        }
    }

    /**
     * Destination strings that onAttach compares against the sensorActivationDestination argument.
     */
    companion object {
        const val ARG_SENSOR_ACTIVATION_DESTINATION = "sensorActivationDestination"
        const val NEW_SENSOR_WARM_UP_FRAGMENT = "newSensorWarmupFragment"
        const val NEW_SENSOR_SCAN_FRAGMENT = "newSensorScanFragment"
        const val NEW_SENSOR_APPLY_FRAGMENT = "newSensorApplyFragment"
        const val IS_TWO_PIECE_APPLICATOR_TUTORIAL = "IS_TWO_PIECE_APPLICATOR_TUTORIAL"
    }
}
