/*
 * Shows the research consent screen, records the user's opt-in or decline, and turns the
 * agreements view model's research events into navigation. Tapping a button runs
 * saveResearchChoice, which stores the choice in researchChoice, writes a preference and sends
 * analytics. Signed-in users also start a consent update request, and updateConsentObserver
 * completes the choice when that request succeeds. Every ResearchEvent the agreements view model
 * emits is mapped by researchAcceptanceObserver to one navigation action. Both the system back
 * button and the toolbar arrow call resolveResearchFlow.
 */
package com.renlalio.trident.app.ui.agreements.view

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.libreview.viewModel.LibreUpdateConsentViewModel
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.popBackStackTo
import com.freestylelibre3.app.es.R
import databinding.FragmentResearchAcceptanceBinding

/**
 * Implementing ToolbarListener lets the toolbar's back arrow reach onNavigationClick, so it
 * behaves the same as the system back button.
 */
class ResearchAcceptanceFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: FragmentResearchAcceptanceBinding
    /**
     * The most recent button choice. updateConsentObserver reads it only after a successful
     * consent update, so saveResearchChoice must set it before firing that request.
     */
    private var researchChoice: Boolean = false

    /**
     * The agreements view model is shared within agreements_graph. The startup and consent view
     * models are scoped to nav_graph, so they survive when the agreements graph is popped.
     */
    private val agreementsViewModel by navGraphViewModels<AgreementsViewModel>(R.id.agreements_graph)
    private val startupViewModel by navGraphViewModels<StartupViewModel>(R.id.nav_graph)
    private val updateConsentViewModel by navGraphViewModels<LibreUpdateConsentViewModel>(R.id.nav_graph)

    /**
     * Handles each emitted event once. When getContentIfNotHandled yields null, nothing happens;
     * otherwise exactly one branch navigates.
     */
    private val researchAcceptanceObserver: Observer<Event<AgreementsViewModel.ResearchEvent>> = Observer {
        it.getContentIfNotHandled()?.let { event ->
            when (event) {
                AgreementsViewModel.ResearchEvent.ResearchSignInEvent -> {
                    NavigationHelper.navigateToLibreViewAccountGraph(navController, "LOGIN_FRAGMENT")
                }
                AgreementsViewModel.ResearchEvent.ResearchHipaaEvent -> {
                    navController.navigateTo(R.id.action_ResearchAcceptanceFragment_To_HIPAAAcceptanceFragment)
                }

                AgreementsViewModel.ResearchEvent.ResearchPhoneWarningsEvent -> {
                    navController.navigateTo(R.id.action_ResearchAcceptanceFragment_To_PhoneWarningsAcceptanceFragment)
                }

                // Removes the whole agreements graph from the back stack, itself included, then
                // opens the account graph at its create-account destination through the bundle
                // argument.
                AgreementsViewModel.ResearchEvent.ResearchAccountEvent -> {
                    val options = NavOptions.Builder()
                        .setPopUpTo(R.id.agreements_graph, inclusive = true)
                        .build()
                    val bundle = Bundle()
                    bundle.putString("accountGraphDestination", "CREATE_NEW_ACCOUNT_FRAGMENT")
                    navController.navigateTo(R.id.action_Global_To_LibreViewAccountGraph, bundle, options)
                }

                // The pop options are used only on the sensor activation path. A start name of
                // "HOME_FRAGMENT" goes home. Any other name is passed on as
                // sensorActivationDestination.
                AgreementsViewModel.ResearchEvent.ResearchAccountCreatedEvent -> {
                    val options = NavOptions.Builder()
                        .setPopUpTo(R.id.agreements_graph, inclusive = true)
                        .build()
                    val startFragment = startupViewModel.getStartFragmentName()
                    if(startFragment == "HOME_FRAGMENT"){
                        NavigationHelper.navigateToHomeWithOptions(navController)
                    } else {
                        val bundle = Bundle()
                        bundle.putString("sensorActivationDestination", startFragment)
                        NavigationHelper.navigateToSensorActivationWithArgs(
                            navController, bundle, options,
                        )
                    }
                }
                AgreementsViewModel.ResearchEvent.ResearchAccountlessEvent -> {
                    NavigationHelper.navigateToUnitOfMeasurement(navController)
                }

                AgreementsViewModel.ResearchEvent.ResearchPrivacyEvent -> {
                    NavigationHelper.navigateToAgreementsGraph(
                        navController,
                        "privacyNoticeAcceptanceFragment"
                    )
                }
                AgreementsViewModel.ResearchEvent.ResearchTermsEvent -> {
                    NavigationHelper.navigateToAgreementsGraph(
                        navController,
                        "termsOfUseAcceptanceFragment"
                    )
                }

                // Passing true pops agreements_graph itself as well, leaving whatever destination
                // sat beneath it.
                AgreementsViewModel.ResearchEvent.ResearchCompleteEvent -> {
                    navController.popBackStackTo(R.id.agreements_graph, true)
                }
                AgreementsViewModel.ResearchEvent.ResearchCreateAccountEvent -> {
                    NavigationHelper.navigateResearchToCreateAccount(navController)
                }
            }
        }
    }

    /**
     * Follows the consent update request. Loading shows the spinner. An error hides it and shows
     * the message in a dismissible dialog, leaving the choice unapplied. Success hides it and
     * applies the stored researchChoice. Any other state is ignored.
     */
    private val updateConsentObserver: Observer<LibreUpdateConsentViewModel.ConsentState> = Observer {
         when(it){
            LibreUpdateConsentViewModel.ConsentState.ConsentLoading -> {binding.progressBar.visibility = VISIBLE}
            is LibreUpdateConsentViewModel.ConsentState.ConsentError -> {
                binding.progressBar.visibility = GONE
                DialogUtils.showDialog(requireContext()) {
                    setMessage(it.errorMessage)
                    setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                }
            }
            is LibreUpdateConsentViewModel.ConsentState.ConsentSuccess -> {
                binding.progressBar.visibility = GONE
                agreementsViewModel.handleResearchConsent(researchChoice)
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle, so system back presses reach
        // resolveResearchFlow only while this fragment is active.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentResearchAcceptanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed and re-added with the next view.
        updateConsentViewModel.consentEvent.observe(viewLifecycleOwner, updateConsentObserver)
        initializeUi()
        agreementsViewModel.researchEvent.observe(
            viewLifecycleOwner,
            researchAcceptanceObserver
        )
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.RWEConsent_Title,
            R.drawable.ic_arrow_start_black
        )
        // Flattens the toolbar and makes it transparent, showing the title in pageTitle.
        binding.toolbar.toolbarLayout.elevation = 0f
        binding.toolbar.toolbarLayout.setBackgroundColor(Color.TRANSPARENT)
        binding.toolbar.pageTitle.visibility = View.VISIBLE
        binding.toolbar.pageTitle.text = getString(R.string.RWEConsent_Title)

        setupResearchDescription()
        binding.btnDecline.setOnClickListener { saveResearchChoice(false) }
        binding.btnOptIn.setOnClickListener { saveResearchChoice(true) }
    }

    private fun setupResearchDescription(){
        // The notice text is appended after a space, so it is always present. For example, a
        // 10-character body puts the link at 11 until 11 plus the notice length. indexOf picks the
        // first match, so the link would land inside the body if the body contained the same text.
        val fullText = "${resources.getString(R.string.RWEConsent_Body)} ${resources.getString(R.string.RWEConsent_PrivacyNotice)}"
        val spanText = Spannable.Factory.getInstance().newSpannable(fullText)
        val hyperlinkText = resources.getString(R.string.RWEConsent_PrivacyNotice)

        val startIndexOfLink = fullText.indexOf(hyperlinkText)
        val endIndexOfLink = startIndexOfLink + hyperlinkText.length

        spanText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                agreementsViewModel.openPrivacyNotice()
            }
        }, startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.researchDescription.text = spanText
        // Without LinkMovementMethod the ClickableSpan gets no taps and the privacy notice cannot
        // be opened.
        binding.researchDescription.movementMethod = LinkMovementMethod.getInstance()
    }
    private fun processBackPressed() {
        agreementsViewModel.resolveResearchFlow()
    }

    /**
     * Records the choice locally at once. For signed-in users, it is also submitted to the view
     * model and the remote update is requested.
     */
    private fun saveResearchChoice(isOptIn: Boolean) {
        researchChoice = isOptIn

        // When consent has to be updated first, the choice is recorded once the update succeeds.
        if (agreementsViewModel.isSignedIn) {
            agreementsViewModel.submitResearchChoice(researchChoice)
            updateConsentViewModel.updateConsentRequest("realWorldEvidence")
        } else {
            agreementsViewModel.handleResearchConsent(researchChoice)
        }
        // The preference is written straight away, before any consent update result arrives.
        getPreferences().edit().putBoolean("rwe_status", isOptIn).apply()
        // The flow name depends on whether the user is accountless. The status is "TRUE" for
        // opt-in and "FALSE" for decline.
        if (Bootstrapper.getLibreAccountManager().isAccountlessUser()) {
            sendConsentAnalytics(
                "accountlessSignUp", "rwe",
                if (!researchChoice) "FALSE" else "TRUE"
            )
        } else {
            sendConsentAnalytics(
                "firstOnboarding", "rwe",
                if (!researchChoice) "FALSE" else "TRUE")
        }

    }

    /**
     * Sends a single "consent_response" event carrying five string parameters, two of them fixed
     * to onboarding and consent.
     */
    private fun sendConsentAnalytics(consentFlow: String, type: String, status: String) {
        val bundle = Bundle()
        bundle.putString("module", "onboarding")
        bundle.putString("action", "consent")
        bundle.putString("consentFlow", consentFlow)
        bundle.putString("type", type)
        bundle.putString("status", status)
        ServiceDirectory.INSTANCE.getAnalyticsManager().
            event("consent_response", bundle)
    }

    /**
     * All preference reads and writes in this screen go through the Bootstrapper instance.
     */
    private fun getPreferences(): SharedPreferences {
        return Bootstrapper.getSharedPreferences()
    }
}
