package com.renlalio.trident.app.ui.agreements.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.activity.addCallback
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel.TermsOfUseEvent as Event
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.navigateToDirections
import com.renlalio.trident.app.util.setOnClick
import com.renlalio.trident.app.util.popBackStackTo
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import databinding.TermsOfUseAcceptanceBinding
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TermsOfUseAcceptanceFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener, AbbottWebView.WebViewListener {

    private val agreementsViewModel by navGraphViewModels<AgreementsViewModel>(R.id.agreements_graph)
    private val startupViewModel: StartupViewModel by navGraphViewModels(R.id.nav_graph)

    private var maxScrollY = 0

    private lateinit var binding: TermsOfUseAcceptanceBinding

    private val TAG = TermsOfUseAcceptanceFragment::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with this fragment as owner, so the callback is removed when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) { processBackPressed() }
    }

    private fun setupToolbar() {
        binding.toolbar.toolbarLayout.setup(this, R.string.termsOfUseTitle, R.drawable.ic_arrow_start_black)
    }

    private fun processBackPressed() {
        // When the privacy notice is required, back only acts if onSignInClicked() is true, and
        // then it asks before signing out. Otherwise back does nothing here.
        if (agreementsViewModel.isTermsOfUseNavigating) {
            if (agreementsViewModel.isTermsOfUseUpdatePending) showSignOutDialog()
        } else {
            agreementsViewModel.resolveTermsOfUseBack()
        }
    }

    private val termOfUseObserver = Observer<Event> { handleViewModelState(it) }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()

        // Bound to the view lifecycle, so events stop arriving after onDestroyView. The observer
        // is attached before loadAgreementState() asks for the state.
        agreementsViewModel.termsOfUseEvent.observe(viewLifecycleOwner, termOfUseObserver)
        agreementsViewModel.markTermsOfUseSeen()
    }

    private fun handleViewModelState(event: Event) {
        when (event) {
            Event.TermsPrivacyEvent -> navigateToDirections(navController, AgreementDirections.privacy())
            Event.TermsHipaaEvent -> navigateToDirections(navController, AgreementDirections.hipaa())
            Event.TermsAccountEvent -> navigateToDirections(navController, AgreementDirections.createAccount())
            Event.TermsResearchEvent -> navigateToDirections(navController, AgreementDirections.research())
            Event.TermsPhoneWarningsEvent -> navController.navigateTo(R.id.action_TermsOfUseAcceptanceFragment_To_PhoneWarningsAcceptanceFragment)
            Event.TermsSignInEvent -> NavigationHelper.navigateToLibreViewAccountGraph(navController, "LOGIN_FRAGMENT")
            Event.TermsTutorialEvent -> NavigationHelper.navigateToUnitOfMeasurement(navController)
            Event.TermsSensorResultsEvent -> {
                // Popping agreements_graph inclusively keeps back from sensor activation out of
                // these screens. The home branch does not use these options.
                val options = NavOptions.Builder().setPopUpTo(R.id.agreements_graph, true).build()

                val destination = startupViewModel.getStartFragmentName()
                // Any start destination other than "HOME_FRAGMENT" is handed to sensor activation
                // as an argument.
                if (destination == "HOME_FRAGMENT") {
                    NavigationHelper.navigateToHomeWithOptions(navController)
                } else {
                    val args = Bundle()
                    args.putString("sensorActivationDestination", destination)
                    NavigationHelper.navigateToSensorActivationWithArgs(navController, args, options)
                }
            }
            Event.TermsAccountlessEvent -> {
                tridentMainViewModel.updateDrawerUsername()
                NavigationHelper.navigateToSensorActivation(navController, "newSensorApplyFragment")
            }
            Event.TermsCountryEvent -> NavigationHelper.navigateToLibreViewAccountGraph(navController, "CONFIRM_COUNTRY_FRAGMENT")
            Event.TermsLandingEvent -> NavigationHelper.navigateToNavGraph(navController)
            Event.TermsDismissEvent -> setupToolbar()
            Event.TermsCompleteEvent -> popBackStackTo(navController, R.id.agreements_graph, true)
        }
    }

    private fun acceptAgreement() = agreementsViewModel.acceptTermsOfUse()

    override fun onNavigationClick() = processBackPressed()

    override fun onSSLError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        val primaryError = error?.primaryError
        "onSSLError: $primaryError"
        binding.loadingProgressBar.hide()
    }

    override fun onPageError(
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        "isRedirect: ${request.isRedirect} onPageError: ${error.description}"
        binding.loadingProgressBar.hide()
        // Accept is turned off when the page fails to load, so an unseen agreement cannot be
        // accepted.
        binding.btnAccept.isEnabled = false
    }

    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
    }

    override fun onPageStarted(
        url: String?,
        favicon: Bitmap?
    ) {
        binding.loadingProgressBar.show()
    }

    override fun onPageFinished(
        view: WebView,
        url: String?
    ) {
        binding.loadingProgressBar.hide()

        // The update notice is shown only after the page finishes, so it sits over loaded terms.
        if (agreementsViewModel.isTermsOfUseUpdatePending) showTermsOfUseDialog()
    }

    override fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean {
        return false
    }

    private fun initializeUi() {

        // With a privacy notice pending, only the title text is set and the toolbar gets no
        // navigation icon or listener. Event.ToolbarUpdate can set it up later.
        if (!agreementsViewModel.isTermsOfUseNavigating) {
            setupToolbar()
        } else {
            binding.toolbar.pageTitle.text = getString(R.string.termsOfUseTitle)
        }

        configureWebView()
        binding.btnDecline.setOnClickListener { onDeclineClicked() }
        binding.btnAccept.setOnClick { acceptIfChecked() }

        val countryCode = getString(R.string.appLocale)
        val webView = binding.webview
        getTermsOfUseAgreement(countryCode, webView)
        binding.bottomAcceptanceBox.text = resources.getString(R.string.termsOfUseAcceptanceStatement)
    }

    /**
     * Obtains the path to the Terms of Use for the given language and loads it into the web view.
     */
    private fun getTermsOfUseAgreement(
        language: String,
        webView: WebView
    ) {
        lifecycleScope.launch {
            // A path already held in agreementInfo is reused without fetching, and the spinner is
            // only shown for the fetch.
            var path = agreementsViewModel.termsOfUseAgreementInfo?.htmlPath
            if (path == null) {
                binding.loadingProgressBar.show()
                // Any failure in the fetch becomes null, which leaves Accept disabled below, so
                // the terms cannot be accepted without a loaded document.
                path = withContext(Dispatchers.IO) {
                    try {
                        serviceDirectory.labelingService
                            .getLatestAgreementAndCacheIt(
                                language,
                                "terms_of_use"
                            )
                            .htmlPath
                    } catch (e: Exception) {
                        Logger.error(TAG, "Failed to retrieve latest agreement", e)
                        null
                    }
                }
                // This runs back on the main thread after withContext returns, whether the fetch
                // succeeded or not.
                binding.loadingProgressBar.hide()
            }

            if (path != null) {
                binding.btnAccept.isEnabled = true
                val addressUrl = "file:///$path"
                webView.loadUrl(addressUrl)
            } else {
                binding.btnAccept.isEnabled = false
            }
        }
    }

    private fun onDeclineClicked() {
        if (agreementsViewModel.isTermsOfUseUpdatePending) {
            showSignOutDialog()
        } else {
            // The accountless check runs before declineTerms(), the same order as in the sign-out
            // dialog.
            if (agreementsViewModel.isAccountConnected) tridentMainViewModel.isAccountless()
            agreementsViewModel.declineTermsOfUse()
        }
    }

    private fun acceptIfChecked() {
        // An unchecked bottom box does not reject the tap. It opens a dialog with its own
        // checkbox, which must be ticked before Accept is enabled.
        if (binding.bottomAcceptanceBox.isChecked) {
            acceptAgreement()
        } else {
            showAcceptDialog()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = TermsOfUseAcceptanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun configureWebView() {
        // INVISIBLE keeps the bar's layout space while it is hidden.
        binding.loadingProgressBar.visibility = View.INVISIBLE
        val webview = binding.webview
        val settings = webview.settings
        webFontSize(settings)
        webview.setListener(this, this)
        webview.setGeolocationEnabled(false)
        webview.setMixedContentAllowed(true)
        webview.setCookiesEnabled(true)
        webview.setThirdPartyCookiesEnabled(true)
        webview.settings.javaScriptEnabled = false
        webview.settings.allowFileAccess = true
        webview.settings.allowFileAccessFromFileURLs = true
        webview.settings.allowContentAccess = true
        webview.settings.allowUniversalAccessFromFileURLs = true
        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false

        webview.setOnScrollChangeListener { view, _, scrollY, _, _ ->
            onWebScrollChanged(view, scrollY)
        }
    }

    // Shows the acceptance box once the page can't scroll further down and hides it when scrolling back up.
    private fun onWebScrollChanged(
        v: View,
        scrollY: Int
    ) {
        val view = v as WebView
        // canScrollVertically(1) is false once the page cannot scroll further down, so the box
        // appears and that bottom offset is remembered. Example: bottom reached at scrollY 1200,
        // then scrolling to 1100 hides the box again.
        if (!view.canScrollVertically(1)) {
            binding.bottomAcceptanceBoxContainer.visibility = View.VISIBLE
            maxScrollY = scrollY
        } else if (scrollY < maxScrollY) {
            binding.bottomAcceptanceBoxContainer.visibility = View.GONE
        }
    }

    // region Dialogs

    private fun showAcceptDialog() {

        val dialog = showDialog(requireContext()) {
            this.setView(R.layout.view_agreement_checkbox)
            setPositiveButton(getString(R.string.accept).uppercase(Locale.getDefault())) { di, _ ->
                acceptAgreement()
                di.dismiss()
            }
            setNegativeButton(getString(R.string.cancel).uppercase(Locale.getDefault())) { di, _ ->
                di.dismiss()
            }
        }

        // button1 is the id AlertDialog gives its positive button.
        val acceptButton = dialog.findViewById<Button>(android.R.id.button1)
        val checkBox = dialog.findViewById<CheckBox>(R.id.checkBox)

        checkBox?.text = resources.getString(R.string.termsOfUseAcceptanceStatement)
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            setAcceptButtonEnabled(acceptButton, buttonView, isChecked)
        }
        // The change listener fires only on later toggles, so the Accept button's starting state
        // is copied from the checkbox here.
        acceptButton?.let { it.isEnabled = checkBox!!.isChecked }
    }

    private fun setAcceptButtonEnabled(
        acceptButton: Button?,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        acceptButton?.isEnabled = isChecked
    }

    private fun showSignOutDialog() {
        showDialog(requireContext()) {
            setTitle(getString(R.string.signOut))
            setMessage(getString(R.string.agreementUpdateSignoutExplanation))
            setNegativeButton(getString(R.string.cancel_UPPERCASE).uppercase(Locale.getDefault())) { di, _ ->
                di.dismiss()
            }
            setPositiveButton(getString(R.string.signOut_UPPERCASE).uppercase(Locale.getDefault())) { di, _ ->
                if (agreementsViewModel.isAccountConnected)
                    tridentMainViewModel.isAccountless()
                di.dismiss()
                agreementsViewModel.declineTermsOfUse()
            }
        }
    }

    private fun showTermsOfUseDialog() {
        // While alarms are unavailable under Do Not Disturb, the dialog is not shown and the flag
        // is left true. Otherwise any earlier pending flag is cleared before showing.
        if (!NotificationUtils.isAlarmsUnavailableDnd()) {

            if (TridentMainActivityManager.alarmsUnavailableTermsOfUseUpdate == true) {
                TridentMainActivityManager.alarmsUnavailableTermsOfUseUpdate = false
            }

            // onPageFinished runs on every page load, so the tag lookup keeps a second copy of the
            // dialog from being added.
            if (childFragmentManager.findFragmentByTag("TERMS_OF_USE_DIALOG_TAG") == null) {
                val dialog = TermsOfUseDialog()
                childFragmentManager.beginTransaction().add(dialog, "TERMS_OF_USE_DIALOG_TAG").commit()
            }
        } else {
            TridentMainActivityManager.alarmsUnavailableTermsOfUseUpdate = true
        }
    }

    /**
     * This dialog is shown only when onSignInClicked() is true after a page finishes loading. OK
     * reports the update as acknowledged to the view model.
     */
    class TermsOfUseDialog : DialogFragment() {
        // The agreements graph's view model, so that a dialog the system re-creates still reaches it
        private val agreementsViewModel by navGraphViewModels<AgreementsViewModel>(R.id.agreements_graph)

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            return AlertDialog.Builder(activity)
                .setTitle(getString(R.string.termsOfUseTitle))
                .setMessage(getString(R.string.agreementUpdateReviewTou))
                .setPositiveButton(getString(R.string.ok).uppercase(Locale.getDefault())) { di, _ ->
                    onOkClicked(di)
                }
                .create()
        }

        private fun onOkClicked(di: DialogInterface) {
            agreementsViewModel.emitTermsOfUseEvent()
            di.dismiss()
        }
    }

    // endregion
}
