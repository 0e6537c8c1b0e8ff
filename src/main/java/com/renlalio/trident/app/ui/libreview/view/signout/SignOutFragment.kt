/*
 * Shows a sign-out screen whose button asks the nav-graph-scoped view model to sign out, then
 * reacts to the states that view model emits. The loading state shows a progress bar. Both the
 * failed and the signed-out states run the same cleanup: they clear the stored credentials and
 * session, reset preference flags, log an analytics event, and reset the LibreView state machine.
 * A non-cancelable dialog then appears, and its OK button reports the logout, posts a sensor
 * transition event and navigates to the nav graph.
 */
package com.renlalio.trident.app.ui.libreview.view.signout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.viewModel.LibreSignOutViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.upload.libreView.SensorTransitionFeatureEvent
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import databinding.SignOutBinding

class SignOutFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

  private lateinit var binding: SignOutBinding
  /**
   * Scoped to R.id.nav_graph, so this instance is shared with the other fragments in that graph
   * and outlives this fragment.
   */
  private val signOutViewModel: LibreSignOutViewModel by navGraphViewModels(R.id.nav_graph)

  /**
   * Any state other than these three is ignored, and failure and success show the identical title
   * and message.
   */
  private val signOutObserver = Observer<LibreSignOutViewModel.SignOutState> { state ->
    if (state == LibreSignOutViewModel.SignOutState.SignOutLoading) {
      // show progress bar
      binding.progressBar.visibility = View.VISIBLE
    } else if (
      state == LibreSignOutViewModel.SignOutState.SignOutFailed || state == LibreSignOutViewModel.SignOutState.SignedOut
    ) {
      // show sign out result dialog to the user
      val dialogTitle: String = getString(R.string.signedOutModalTitle)
      val dialogMessage: String = getString(R.string.signOutWarningSubText)
      showSignOutDialog(dialogTitle, dialogMessage)
    }
  }

  override fun onNavigationClick() {
    onBackPressed()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Registered after onCreateView has assigned binding, so binding is already initialized when
    // the observer reads it.
    signOutViewModel.signOutEvent.observe(viewLifecycleOwner, signOutObserver)

    initializeUi()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = SignOutBinding.inflate(inflater, container, false).also { binding = it }.root

  private fun initializeUi() {
    binding.toolbar.toolbarLayout.setup(this, R.string.signOut, R.drawable.ic_arrow_start_black)
    binding.btnSignOut.setOnClickListener { signOutViewModel.singOutRequest() }

    binding.toolbar.pageTitle.visibility = View.VISIBLE
    binding.toolbar.pageTitle.text = getString(R.string.signOut)
  }

  private fun showSignOutDialog(dialogTitle: String, dialogMessage: String) {
    if (signOutViewModel.hasAccount()) {
      tridentMainViewModel.isAccountless()
    }
    // clear credentials and tokens here after a successful/unsuccessful sign out
    LibreSessionStore.credentials = null
    LibreSessionStore.sessionToken = null

    // Clear Initial Account Flags
    val prefs = AppPreferences.AppPreferencesBuilder().build()
    prefs.edit()
      .putString("analyticsFlowType", "oldUser")
      .putBoolean("INITIAL_ACCOUNT_CREATED_IS_MINOR", false)
      .apply()

    val bundle = Bundle().apply {
      putString("app_error_reason", "ns_invalid_token")
    }
    // This app_error event with reason ns_invalid_token is logged on every sign-out outcome,
    // including a successful one.
    ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", bundle)
    // Hides the progress bar that the loading state made visible.
    binding.progressBar.visibility = View.GONE
    LibreAccountManager.getActiveAccount()?.currentSession = null
    LibreViewManager.libreViewStateMachine.resetStateMachine()
    // show sign out result dialog with title and message to tell the user about the status
    DialogUtils.showDialog(requireContext()) {
      // With back and outside taps disabled, the OK button is the only way out, so the steps in
      // its handler always run.
      this.setCancelable(false)
      setTitle(dialogTitle)
      setMessage(dialogMessage)
      setPositiveButton(getString(R.string.ok)) { dialog, _ ->
        dialog.dismiss()
        tridentMainViewModel.wasLoggedOut()

        // Posted after the dialog is dismissed and before navigation, with 0 as the event
        // argument.
        Bootstrapper.eventBus.sendEvent(
          SensorTransitionFeatureEvent(0)
        )

        NavigationHelper.navigateToNavGraph(navController)
      }
    }
  }
}
