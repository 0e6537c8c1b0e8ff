/*
 * Shows the account-creation choice inside the agreements flow and turns the user's taps, back
 * presses and view-model events into navigation and analytics calls. All screen state lives in an
 * AgreementsViewModel shared across the agreements graph, and its flags isAccountlessSignedOut,
 * isSignedIn and isSettingsStage choose the toolbar layout, which links show and where back leads.
 * Taps call view-model methods such as beginCreateAnAccount or onCreateAccountAccepted, and the
 * view model answers through createAnAccountEvent, which handleNavigationEvent maps to a
 * destination. The binding is created in onCreateView and must exist before onViewCreated builds
 * the UI.
 */
package com.renlalio.trident.app.ui.agreements.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navGraphViewModels
import androidx.navigation.navOptions
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import databinding.CreateAnAccountBinding
import kotlinx.coroutines.launch

class CreateAnAccountFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Scoped to the agreements_graph back stack entry, so every fragment in that graph shares this
     * instance, and its state outlives this fragment's view.
     */
    private val agreementsViewModel by navGraphViewModels<AgreementsViewModel>(R.id.agreements_graph)

    /**
     * Assigned in onCreateView; any access before that, such as from onCreate, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: CreateAnAccountBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is bound to this fragment's lifecycle, so while the fragment is at least
        // started, the system back press runs processBackPressed instead of the default pop.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUi()
        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed, so a
        // recreated view does not register a second one.
        agreementsViewModel.createAnAccountEvent.observe(viewLifecycleOwner, createAnAccountObserver)
        agreementsViewModel.navigateToCreateAnAccount()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CreateAnAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    private fun initializeUi() {
        agreementsViewModel.setLoading(false)

        binding.toolbar.skipCreateAnAccountTextView.setOnClickListener {
            showContinueWithoutAccountDialog()
        }

        // Logs the account-creation choice and starts the flow; in the accountless signed-out case
        // it also logs the account-required event with no parameters.
        binding.btnCreateAnAccount.setOnClickListener {
            Bundle().apply {
                this.putString("create_an_account_type", "LibreView")
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.AccountCreation.key, this)
            }
            processCreateAnAccount()

            if (agreementsViewModel.isAccountlessSignedOut) {
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.LibreViewAccountRequired.key, null)
            }
        }

        // Accountless signed-out users see a sign-in link and a titled toolbar with a close icon;
        // everyone else gets an untitled toolbar with a back arrow.
        if (agreementsViewModel.isAccountlessSignedOut) {
            binding.signIn.visibility = View.VISIBLE
            binding.signIn.setOnClickListener {
                Bundle().apply {
                    this.putString("exit", "sign in")
                    ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.LibreViewAccountRequired.key, this)
                }
                navigateToLogin()
            }
            binding.toolbar.toolbarLayout.setup(
                this,
                R.string.accountRequired,
                R.drawable.ic_close
            )
            binding.toolbar.pageTitle.visibility = View.VISIBLE
            binding.toolbar.pageTitle.text = getString(R.string.accountRequired)
        } else {
            // The skip link appears only when the user is not signed in, and in that case the
            // toolbar is flattened: no elevation, background color 0 (fully transparent) and no
            // title.
            binding.toolbar.skipCreateAnAccountTextView.visibility =
                if (!agreementsViewModel.isSignedIn) {
                    binding.toolbar.toolbarLayout.elevation = 0F
                    binding.toolbar.toolbarLayout.setBackgroundColor(0)
                    binding.toolbar.pageTitle.visibility = View.GONE

                    View.VISIBLE
                } else {

                    View.GONE
                }

            binding.toolbar.toolbarLayout.setPageTitleWithBackAction(
                this,
                "",
                R.drawable.ic_arrow_start_black
            )
        }
    }

    private fun processBackPressed() {
        // The handled flag is reset before any branch runs, including the one that delegates to
        // agreementsViewModel.onBackPressed.
        agreementsViewModel.setBackPressedHandled(false)
        // For accountless signed-out users, back leaves the agreements flow: signed-in users reset
        // the account state and return to the main graph, settings-stage users reset and go to the
        // settings graph, and everyone else lands on the login destination of the account graph.
        if (agreementsViewModel.isAccountlessSignedOut) {
            Bundle().apply {
                this.putString("exit", "close")
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.LibreViewAccountRequired.key, this)
            }
            if (agreementsViewModel.isSignedIn) {
                agreementsViewModel.resetLibreAccountState()
                NavigationHelper.navigateToNavGraph(navController)
            } else if (agreementsViewModel.isSettingsStage) {
                agreementsViewModel.resetLibreAccountState()
                NavigationHelper.navigateToDestinationId(navController, R.id.settings_graph)
            } else {
                agreementsViewModel.navigateToAccount()
                // Popping libreview_account_graph inclusively before navigating keeps only one
                // copy of that graph on the back stack.
                val navOptions = navOptions {
                    popUpTo(R.id.libreview_account_graph) {
                        inclusive = true
                    }
                }
                val bundle = Bundle().apply {
                    putString("accountGraphDestination", "LOGIN_FRAGMENT")
                }
                navigateTo(navController, R.id.action_Global_To_LibreViewAccountGraph, bundle, navOptions)
            }
        } else {
            agreementsViewModel.onBackPressed()
        }
    }

    private fun processCreateAnAccount() {
        // Runs in the fragment's lifecycle scope, so the coroutine is cancelled when the fragment
        // is destroyed. The progress bar stays visible while the privacy-notice check runs, and
        // the flow begins only after the check returns.
        lifecycleScope.launch {
            binding.loadingProgressBar.visibility = View.VISIBLE
            Bootstrapper.getAgreementsManager().checkUpdatedPrivacyNotice()
            binding.loadingProgressBar.visibility = View.GONE
            agreementsViewModel.beginCreateAnAccount()
        }
    }

    private fun navigateToLogin() {
        agreementsViewModel.navigateToAccount()
        // Popping agreements_graph inclusively removes this screen and the rest of the agreements
        // flow, so pressing back from login does not return here.
        val navOptions = navOptions {
            popUpTo(R.id.agreements_graph) {
                inclusive = true
            }
        }
        val bundle = Bundle().apply {
            putString("accountGraphDestination", "LOGIN_FRAGMENT")
        }
        navigateTo(navController, R.id.action_Global_To_LibreViewAccountGraph, bundle, navOptions)
    }

    private fun showContinueWithoutAccountDialog() {
        Bundle().apply {
            this.putString("create_an_account_type", "anonymous")
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.AccountCreation.key, this)
        }

        val builder = AlertDialog.Builder(requireContext(), R.style.Abbott_Dialog_Alert_ByPassLogin)
            .setTitle(getString(R.string.continueWithoutAccount_Header))
            .setMessage(getString(R.string.continueWithoutAccount_Body2))
            .setPositiveButton(getString(R.string.continue_UPPERCASE)) { dialog, _ ->
                dialog.cancel()
                agreementsViewModel.onCreateAccountAccepted()
            }
            .setNegativeButton(getString(R.string.cancel_UPPERCASE)) { dialog, _ ->
                agreementsViewModel.clearAccountless()
                dialog.cancel()
            }

        // The dialog is not cancelable, so back presses and outside taps do not close it; only the
        // two buttons dismiss it.
        builder
            .setCancelable(false)
            .create()
            .apply {
                // The platform message view exists only once the dialog is shown; if the id is not
                // found, the null check leaves the message unstyled.
                show().run {
                    // Apply the bold style to the platform message view of the dialog
                    val textViewId = resources.getIdentifier("message", "id", "android")
                    findViewById<TextView>(textViewId)?.setTextAppearance(R.style.Abbott_TextAppearance_Bold_Message)
                }
            }
    }

    private val createAnAccountObserver = Observer<Event<AgreementsViewModel.CreateAccountEvent>> { result ->
        handleNavigationEvent(result)
    }

    private fun handleNavigationEvent(result: Event<AgreementsViewModel.CreateAccountEvent>) {
        // Navigation runs only when getContentIfNotHandled returns content; a null result does
        // nothing.
        result.getContentIfNotHandled()?.run {
            // The phone-warnings event is matched by type and the others are matched as single
            // objects by equality; each one maps to one navigation call.
            when (this) {
                is AgreementsViewModel.CreateAccountEvent.CreateAccountPhoneWarningsEvent -> {
                    navigateTo(navController, R.id.action_CreateAnAccountFragment_To_PhoneWarningsAcceptanceFragment)
                }

                AgreementsViewModel.CreateAccountEvent.CreateAccountCancelEvent -> {
                    NavigationHelper.navigateToAgreementsGraph(navController, "termsOfUseAcceptanceFragment")
                }

                AgreementsViewModel.CreateAccountEvent.CreateAccountResearchEvent -> {
                    NavigationHelper.navigateCreateAccountToResearch(navController)
                }

                AgreementsViewModel.CreateAccountEvent.CreateAccountHipaaEvent -> {
                    NavigationHelper.navigateCreateAccountToHipaa(navController)
                }

                AgreementsViewModel.CreateAccountEvent.CreateAccountNavigateEvent -> {
                    // Opens the account graph at its create-new-account destination and removes
                    // the whole agreements graph from the back stack.
                    val navOptions = navOptions {
                        popUpTo(R.id.agreements_graph) {
                            inclusive = true
                        }
                    }
                    val bundle = Bundle().apply {
                        putString("accountGraphDestination", "CREATE_NEW_ACCOUNT_FRAGMENT")
                    }
                    navigateTo(navController, R.id.action_Global_To_LibreViewAccountGraph, bundle, navOptions)
                }

                AgreementsViewModel.CreateAccountEvent.CreateAccountFinishEvent -> {
                    NavigationHelper.navigateCreateAccountToPhoneWarnings(navController)
                }

                AgreementsViewModel.CreateAccountEvent.CreateAccountPrivacyEvent -> {
                    NavigationHelper.navigateCreateAccountToPrivacyNotice(navController)
                }
            }
        }
    }
}
