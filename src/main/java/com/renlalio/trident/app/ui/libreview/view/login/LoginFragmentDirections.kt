/*
 * Builds the navigation actions that leave the login screen, through the companion's factory
 * functions. The create-account and confirm-country actions carry no arguments, so each is a plain
 * ActionOnlyNavDirections. The agreements-graph action wraps its destination string in a private
 * data class that packs the string into a Bundle when navigation reads its arguments.
 */
package com.renlalio.trident.app.ui.libreview.view.login

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class LoginFragmentDirections {
  private data class ActionLoginFragmentToAgreementsGraph(
    private val agreementsGraphDestination: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_LoginFragment_To_AgreementsGraph

    /**
     * A new Bundle is built on every read, and the receiving destination must read the value under
     * this same key.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("agreementsGraphDestination", this.agreementsGraphDestination)
        return result
      }
  }

  companion object {
    fun actionLoginFragmentToCreateNewAccountFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_LoginFragment_to_CreateNewAccountFragment)

    fun actionLoginFragmentToAgreementsGraph(agreementsGraphDestination: String): NavDirections = ActionLoginFragmentToAgreementsGraph(agreementsGraphDestination)

    fun actionLoginFragmentToConfirmCountryFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_LoginFragment_to_ConfirmCountryFragment)
  }
}
