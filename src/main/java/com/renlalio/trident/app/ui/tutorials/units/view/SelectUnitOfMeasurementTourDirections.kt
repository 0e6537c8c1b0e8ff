/*
 * Supplies the navigation action that leads from the unit-of-measurement selection tour screen to
 * the carbohydrates tour screen.
 */
package com.renlalio.trident.app.ui.tutorials.units.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class SelectUnitOfMeasurementTourDirections {
    companion object {
        fun toCarbohydratesTourAction(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_SelectUnitOfMeasurementTourFragment_To_CarbohydratesTourFragment)
        }
    }
}
