/*
 * Supplies the one argument-free navigation action from country confirmation to the
 * compatible-sensor screen.
 */
package com.renlalio.trident.app.ui.libreview.view.signup

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

public class ConfirmCountryDirections private constructor() {
  public companion object {
    public fun compatibleSensorAction(): NavDirections =
        ActionOnlyNavDirections(R.id.action_ConfirmCountryFragment_To_CompatibleSensorFragment)
  }
}
