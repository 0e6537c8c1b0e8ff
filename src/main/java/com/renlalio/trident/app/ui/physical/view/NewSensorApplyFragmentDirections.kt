/*
 * Builds the navigation action from the apply screen into the agreements graph, and packs the
 * requested destination name into a Bundle under "agreementsGraphDestination".
 */
package com.renlalio.trident.app.ui.physical.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class NewSensorApplyFragmentDirections private constructor() {
    private data class ActionNewSensorApplyFragmentToAgreementsGraph(
        val agreementsGraphDestination: String
    ) : NavDirections {
        override val actionId: Int = R.id.action_NewSensorApplyFragment_To_AgreementsGraph

        /**
         * This is a getter, so every read builds a new Bundle from the current value rather than
         * reusing one.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("agreementsGraphDestination", this.agreementsGraphDestination)
                return result
            }
    }

    companion object {
        fun actionToAgreementsGraph(agreementsGraphDestination: String): NavDirections =
                ActionNewSensorApplyFragmentToAgreementsGraph(agreementsGraphDestination)
    }
}
