/*
 * Shows the HIPAA agreement in a web view and collects a yes or no answer, enabling the accept
 * button only when a radio choice exists and the agreement page has finished loading. Once the
 * view is created, the fragment observes hipaaInfo events from the agreements view model and asks
 * it to post the current state. An accepted-info event preselects the answer and loads the cached
 * agreement HTML, and every other event navigates onward. Web view callbacks set pageLoadSuccess,
 * which refreshAcceptButton combines with the radio selection. Submitting records and logs the
 * choice, then hands it to the view model, which also receives every back press.
 */
package com.renlalio.trident.app.ui.agreements.view

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.HipaaInfo as AgreementConsent
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel
import com.renlalio.trident.app.ui.libreview.viewModel.LibreUpdateConsentViewModel
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.navigateToDirections
import com.freestylelibre3.app.es.R
import databinding.FragmentHipaaAcceptanceBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HIPAAAcceptanceFragment : AbbottBaseFragment(),
    AppToolbar.ToolbarListener,
    AbbottWebView.WebViewListener {

    private lateinit var binding: FragmentHipaaAcceptanceBinding
    private val TAG = HIPAAAcceptanceFragment::class.java.name
    /**
     * Scoped to agreements_graph, so this view model instance is shared with the other fragments
     * in that graph, while the two below are scoped to the whole nav_graph.
     */
    private val agreementsViewModel: AgreementsViewModel by navGraphViewModels(R.id.agreements_graph)
    private val startupViewModel: StartupViewModel by navGraphViewModels(R.id.nav_graph)
    private val updateConsentViewModel: LibreUpdateConsentViewModel by navGraphViewModels(R.id.nav_graph)

    /**
     * Stays false until onPageFinished, and is reset by a page error, an SSL error or a failed
     * agreement fetch; it is one of the two conditions for enabling the accept button.
     */
    private var pageLoadSuccess = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()

        //ViewModels Observers
        agreementsViewModel.hipaaInfo.observe(viewLifecycleOwner, hipaAcceptanceObserver)
        // The observer is attached first, so the state this call posts is delivered to
        // handleViewModelState.
        agreementsViewModel.postHipaaInfo()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding is lateinit and assigned only here, so every callback that touches the views
        // relies on onCreateView having run.
        binding = FragmentHipaaAcceptanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the fragment as owner, so system back presses go to the view model for
        // as long as this fragment is active, instead of simply popping the back stack.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    /**
     * Any failed resource load clears pageLoadSuccess, which keeps or puts the accept button in
     * the disabled state.
     */
    override fun onPageError(request: WebResourceRequest, error: WebResourceError) {
        binding.loadingProgressBar.hide()
        pageLoadSuccess = false
        refreshAcceptButton()
    }

    /**
     * An SSL error is treated like a page error, and the accept button stays disabled.
     */
    override fun onSSLError(view: WebView?, handler: SslErrorHandler?, sslError: SslError?) {
        binding.loadingProgressBar.hide()
        pageLoadSuccess = false
        refreshAcceptButton()
    }

    /**
     * Returns false for every request.
     */
    override fun onExternalPageRequest(request: WebResourceRequest): Boolean {
        return false
    }

    override fun onDownloadRequested(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        contentLength: Long,
        mimeType: String?,
        fileName: String?
    ) {
    }

    /**
     * A finished load enables accept only if a radio button is also checked.
     */
    override fun onPageFinished(webView: WebView, url: String?) {
        binding.loadingProgressBar.hide()
        pageLoadSuccess = true
        refreshAcceptButton()
    }

    override fun onPageStarted(url: String?, favIcon: Bitmap?) {
        binding.loadingProgressBar.show()
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onActionClick() {
        super.onActionClick()
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.hipaa, R.drawable.ic_arrow_start_black)
        setupWebView()
        // Starts disabled because no answer is selected and no page has loaded yet.
        binding.btnAccept.isEnabled = false
        binding.btnAccept.setOnClickListener { submitChoice() }
        // Every selection change re-evaluates the button against the current page load state.
        binding.radioGroupHipaa.setOnCheckedChangeListener { _, _ -> refreshAcceptButton() }
    }

    private fun processBackPressed() {
        agreementsViewModel.resolveHipaaFlow()
    }

    private fun submitChoice() {
        // accepted is true only when the Yes button is checked, and any other checked button
        // counts as a refusal.
        val accepted = binding.radioGroupHipaa.checkedRadioButtonId == R.id.radioButtonHipaaYes
        // The choice is stored and logged before the submission is passed to the view model.
        handleChoiceEvent(accepted)
        agreementsViewModel.submitHipaaInfo(AgreementConsent(accepted = accepted))
    }

    private fun handleChoiceEvent(accepted: Boolean) {
        // Both branches store the answer, but only signed-in users also send an update consent
        // request for "hipaa".
        if (agreementsViewModel.isSignedIn) {
            agreementsViewModel.setHipaaAccepted(accepted)
            updateConsentViewModel.updateConsentRequest("hipaa")
        } else {
            agreementsViewModel.setHipaaAccepted(accepted)
        }

        // For example, an accountless user answering Yes is logged with consentFlow
        // "accountlessSignUp" and status "TRUE", and any other user answering No with
        // "firstOnboarding" and "FALSE".
        if (Bootstrapper.libreAccountManager.isAccountlessUser()) {
            logEvent(
                consentFlow = "accountlessSignUp",
                type = "hipaa",
                status = if (accepted) "TRUE" else "FALSE"
            )
        } else {
            logEvent(
                consentFlow = "firstOnboarding",
                type = "hipaa",
                status = if (accepted) "TRUE" else "FALSE"
            )
        }
    }

    /**
     * Sends a "consent_response" analytics event whose bundle always carries module "onboarding"
     * and action "consent", plus the three given values.
     */
    private fun logEvent(consentFlow: String, type: String, status: String) {
        val bundle = Bundle()
        bundle.putString("module", "onboarding")
        bundle.putString("action", "consent")
        bundle.putString("consentFlow", consentFlow)
        bundle.putString("type", type)
        bundle.putString("status", status)
        ServiceDirectory.INSTANCE.analyticsManager.event("consent_response", bundle)
    }

    /**
     * With Yes checked and the page finished, the button is enabled. With nothing checked,
     * checkedRadioButtonId is View.NO_ID and the button stays disabled even after a successful
     * load.
     */
    private fun refreshAcceptButton() {
        val hasSelection = binding.radioGroupHipaa.checkedRadioButtonId != View.NO_ID
        binding.btnAccept.isEnabled = hasSelection && pageLoadSuccess
    }

    private fun applyConsentState(state: AgreementConsent) {
        // Only a true value preselects Yes, while false or null leaves the radio group as it is
        // before the button state is recomputed.
        if (state.accepted == true) {
            binding.radioGroupHipaa.check(R.id.radioButtonHipaaYes)
        }
        refreshAcceptButton()
    }

    private fun handleViewModelState(event: AgreementsViewModel.HipaaAcceptanceEvent) {
        // The accepted-info event is handled first and returns early, and it is the only event
        // that loads the agreement page.
        if (event is AgreementsViewModel.HipaaAcceptanceEvent.HipaaInfoAcceptedEvent) {
            applyConsentState(event.hipaaInfo)
            val locale = getString(R.string.appLocale)
            binding.webview.let { loadHipaaAgreement(locale, it) }
            return
        }

        // Each remaining event maps to one navigation target, and unmatched events are ignored.
        when (event) {
            AgreementsViewModel.HipaaAcceptanceEvent.HipaaCreateAccountEvent -> handleNavigateToCreateAccount()
            AgreementsViewModel.HipaaAcceptanceEvent.HipaaSensorResultsEvent -> handleNavigateToSensorActivation()
            AgreementsViewModel.HipaaAcceptanceEvent.HipaaPhoneWarningsEvent -> handleNavigateToPhoneWarnings()
            AgreementsViewModel.HipaaAcceptanceEvent.HipaaSignInEvent -> handleLibreLogin()
            AgreementsViewModel.HipaaAcceptanceEvent.HipaaNavigateAccountEvent -> handleNavigateToCreateNewAccount()
            AgreementsViewModel.HipaaAcceptanceEvent.HipaaTermsOfUseEvent -> handleToTAgreement()
            AgreementsViewModel.HipaaAcceptanceEvent.HipaaPrivacyNoticeEvent -> handleNavigationToPrivacyNoticeAcceptance()
            AgreementsViewModel.HipaaAcceptanceEvent.HipaaResearchEvent -> handleNavigationToResearch()
            else -> Unit
        }
    }

    private fun handleNavigateToCreateNewAccount() {
        // Pops the agreements graph inclusively, so back from the account screen does not return
        // into the agreements flow.
        val navOptions =
            NavOptions.Builder().setPopUpTo(R.id.agreements_graph, true).build()
        navigateTo(
            navController = navController,
            destination = R.id.action_Global_To_LibreViewAccountGraph,
            bundle = Bundle().apply {
                // Tells the account graph which of its screens to open.
                putString("accountGraphDestination", "CREATE_NEW_ACCOUNT_FRAGMENT")
            },
            options = navOptions
        )
    }

    private fun handleLibreLogin() {
        NavigationHelper.navigateToLibreViewAccountGraph(
            navController,
            "LOGIN_FRAGMENT"
        )
    }

    private fun handleNavigateToPhoneWarnings() {
        navigateToDirections(
            navController,
            HipaaAcceptanceFragmentDirections.actionToPhoneWarningsAcceptance()
        )
    }

    private fun handleNavigateToCreateAccount() {
        NavigationHelper.navigateHipaaToCreateAccount(navController)
    }

    private fun handleNavigateToSensorActivation() {
        val navOptions =
            NavOptions.Builder().setPopUpTo(R.id.agreements_graph, true).build()
        // The start fragment name decides the target: "HOME_FRAGMENT" goes to home, and any other
        // name is passed as sensorActivationDestination while the agreements graph is popped.
        val destination = startupViewModel.getStartFragmentName()
        if (destination == "HOME_FRAGMENT")
            NavigationHelper.navigateToHomeWithOptions(navController)
        else
            NavigationHelper.navigateToSensorActivationWithArgs(
                navController,
                Bundle().apply { putString("sensorActivationDestination", destination) },
                navOptions
            )
    }

    /**
     * The research, privacy notice and terms of use handlers all navigate within the agreements
     * graph by a fragment name string.
     */
    private fun handleNavigationToResearch() {
        NavigationHelper.navigateToAgreementsGraph(
            navController,
            "researchAcceptanceFragment"
        )
    }

    private fun handleNavigationToPrivacyNoticeAcceptance() {
        NavigationHelper.navigateToAgreementsGraph(
            navController,
            "privacyNoticeAcceptanceFragment"
        )
    }

    private fun handleToTAgreement() {
        NavigationHelper.navigateToAgreementsGraph(
            navController,
            "termsOfUseAcceptanceFragment"
        )
    }

    private fun setupWebView() {
        // Kept invisible until onPageStarted or an agreement fetch shows it.
        binding.loadingProgressBar.visibility = View.INVISIBLE
        binding.webview.let { abbottWebView ->
            abbottWebView.settings.useWideViewPort = true
            // With wide viewport on, an initial scale of 1 starts the page at the smallest scale
            // that fits its width, while textZoom 250 draws text at 250 percent.
            abbottWebView.setInitialScale(1)
            abbottWebView.settings.textZoom = 250
            abbottWebView.setListener(this, this)
            abbottWebView.setGeolocationEnabled(false)
            abbottWebView.setMixedContentAllowed(true)
            abbottWebView.setCookiesEnabled(true)
            abbottWebView.setThirdPartyCookiesEnabled(true)
            abbottWebView.settings.javaScriptEnabled = false
            abbottWebView.settings.allowFileAccess = true
            abbottWebView.settings.allowFileAccessFromFileURLs = true
            abbottWebView.settings.allowContentAccess = true
            abbottWebView.settings.allowUniversalAccessFromFileURLs = true
            abbottWebView.settings.builtInZoomControls = true
            abbottWebView.settings.displayZoomControls = false
            // The back key navigates inside the web view history first
            abbottWebView.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && abbottWebView.canGoBack()) {
                    // While history exists, both the down and up key events are consumed, but only
                    // the up event steps back, so one press moves back one page. Without history
                    // the listener returns false, and the key falls through to the back dispatcher
                    // and processBackPressed.
                    if (event.action != KeyEvent.ACTION_DOWN) {
                        abbottWebView.goBack()
                    }
                    true
                } else false
            }
        }
    }

    private fun loadHipaaAgreement(locale: String, webView: WebView) {
        // The fetch runs on the IO dispatcher, and the progress bar and web view updates happen
        // back on the main thread after it returns.
        lifecycleScope.launch {
            binding.loadingProgressBar.show()
            val htmlUrl = withContext(Dispatchers.IO) {
                try {
                    // Any exception from the labeling service is logged and turned into a null
                    // path.
                    val agreement = serviceDirectory
                        .labelingService
                        .getLatestAgreementAndCacheIt(
                            locale,
                            "hipaa"
                        )
                    agreement.htmlPath
                } catch (exception: Exception) {
                    Logger.error(TAG, "Failed to retrieve latest agreement", exception)
                    null
                }
            }

            binding.loadingProgressBar.hide()

            if (htmlUrl != null) {
                webView.loadUrl("file:///" + htmlUrl)
            } else {
                // A failed fetch keeps the accept button disabled because no page can finish
                // loading.
                pageLoadSuccess = false
                refreshAcceptButton()
            }
        }
    }

    /**
     * Created as the fragment is constructed, so it exists before onViewCreated registers it, and
     * it forwards each event unchanged.
     */
    private val hipaAcceptanceObserver = Observer<AgreementsViewModel.HipaaAcceptanceEvent> { event ->
        handleViewModelState(event)
    }
}
