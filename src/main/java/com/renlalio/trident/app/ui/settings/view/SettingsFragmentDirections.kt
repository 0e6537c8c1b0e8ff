/*
 * Builds the navigation actions that leave the settings screen. Each companion function returns a
 * NavDirections. Six of them carry only a fixed action ID. The agreements-graph action also
 * carries a destination string, which it hands over in a bundle.
 */
package com.renlalio.trident.app.ui.settings.view

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

/**
 * The private constructor means callers use only the companion functions.
 */
class SettingsFragmentDirections private constructor() {
  companion object {
    public fun actionToAccountOptions(): NavDirections =
        ActionOnlyNavDirections(R.id.action_SettingsFragment_to_AccountOptionsFragment)

    public fun actionToAccountSettings(): NavDirections =
        ActionOnlyNavDirections(R.id.action_SettingsFragment_to_AccountSettingsFragment)

    public fun actionToAgreementsGraph(agreementsGraphDestination: String): NavDirections =
        ActionSettingsFragmentToAgreementsGraph(agreementsGraphDestination)

    public fun actionToCarbohydrates(): NavDirections =
        ActionOnlyNavDirections(R.id.action_SettingsFragment_to_CarbohydratesFragment)

    public fun actionToChangePassword(): NavDirections =
        ActionOnlyNavDirections(R.id.action_SettingsFragment_to_ChangePasswordFragment)

    public fun actionToReportSettings(): NavDirections =
        ActionOnlyNavDirections(R.id.action_SettingsFragment_to_ReportSettingsFragment)

    public fun actionToUnitOfMeasurementSetting(): NavDirections =
        ActionOnlyNavDirections(R.id.action_SettingsFragment_to_UnitOfMeasurementSettingFragment)
  }

  /**
   * The only state is the destination string, and equality, hashing and toString all depend on it
   * alone.
   */
  private class ActionSettingsFragmentToAgreementsGraph(
    private val agreementsGraphDestination: String,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_SettingsFragment_to_AgreementsGraph

    /**
     * A new Bundle is built on every read. The destination reads the string under the
     * "agreementsGraphDestination" key.
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("agreementsGraphDestination", this.agreementsGraphDestination)
        return result
      }

    /**
     * Two actions are equal when their destination strings match, even if they are separate
     * instances.
     */
    public override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ActionSettingsFragmentToAgreementsGraph) return false

      if (agreementsGraphDestination != other.agreementsGraphDestination) return false

      return true
    }

    /**
     * This hash uses the same single field as equals, which keeps the two consistent.
     */
    public override fun hashCode(): Int {
      var result = agreementsGraphDestination.hashCode()
      return result
    }

    public override fun toString(): String {
      return "ActionSettingsFragmentToAgreementsGraph(agreementsGraphDestination=${agreementsGraphDestination})"
    }
  }
}
