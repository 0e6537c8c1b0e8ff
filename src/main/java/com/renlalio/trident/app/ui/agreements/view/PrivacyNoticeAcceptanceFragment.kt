/*
 * Shows the privacy notice in a web view and lets the user accept or decline it, with every
 * outcome routed through AgreementsViewModel. onCreate hooks the system back press, onCreateView
 * inflates the binding, and onViewCreated builds the UI and starts loading the notice HTML before
 * it observes privacyNoticeEvent. onAgreementsEvent maps each event the view model emits to a
 * navigation target. The bottom acceptance box appears only once the web view is scrolled to its
 * end, and accepting while that box is unchecked opens a confirmation dialog with its own
 * checkbox. When the view model reports the notice as pending, each finished page load may add a
 * child dialog whose OK button asks the view model to emit its next event.
 */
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
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.navigateToDirections
import com.renlalio.trident.app.util.popBackStackTo
import com.freestylelibre3.app.es.R
import databinding.TermsOfUseAcceptanceBinding
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the toolbar listener, for the navigation icon, and as the web view listener, for page,
 * error and download callbacks.
 */
class PrivacyNoticeAcceptanceFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener, AbbottWebView.WebViewListener {
    private val TAG = PrivacyNoticeAcceptanceFragment::class.java.name
    private val startupViewModel: StartupViewModel by viewModels(factoryProducer = { Bootstrapper.viewModelFactory() })
    private val agreementsViewModel: AgreementsViewModel by viewModels(factoryProducer = { Bootstrapper.viewModelFactory() })
    private lateinit var binding: TermsOfUseAcceptanceBinding
    /**
     * Scroll offset recorded while the web view sits at its bottom; a later scroll above it hides
     * the acceptance box again. For example, if the bottom is reached at scrollY 1200, then
     * scrolling back to 1100 hides the box.
     */
    private var maxScrollY = 0
    /**
     * Kept as a field so that one observer instance is registered against viewLifecycleOwner in
     * onViewCreated.
     */
    private val privacyNoticeObserver = Observer<AgreementsViewModel.PrivacyNoticeEvent> {
        onAgreementsEvent(it)
    }
    /**
     * Copied from the view model in initializeUi. When it is true, the accept and decline buttons
     * are hidden and the bottom box is never shown.
     */
    private var researchLink = false

    /**
     * Shared by the system back press and the toolbar arrow. If the notice can't be returned from
     * and isn't pending, nothing happens, because the callback added in onCreate has already taken
     * the press.
     */
    private fun processBackPressed() {
        if (agreementsViewModel.canReturnFromPrivacyNotice) {
            agreementsViewModel.resolvePrivacyNoticeBack()
        } else if (agreementsViewModel.isPrivacyNoticePending) {
            showSignOutDialog()
        }
    }

    /**
     * A pending notice can't simply be declined, so the user is offered sign-out instead. The view
     * parameter exists only so the method can be passed as a click listener reference.
     */
    private fun onDeclineClicked(view: View) {
        if (agreementsViewModel.isPrivacyNoticePending) {
            showSignOutDialog()
        } else {
            // The accountless call runs before the decline, which is the same order as the
            // sign-out dialog's positive button.
            if (agreementsViewModel.isAccountConnected)
                tridentMainViewModel.isAccountless()
            agreementsViewModel.declinePrivacyNotice()
        }
    }

    /**
     * Signing out takes the decline path; cancel only closes the dialog.
     */
    private fun showSignOutDialog() {
        DialogUtils.showDialog(requireContext()) {
            setTitle(getString(R.string.signOut))
            setMessage(getString(R.string.agreementUpdateSignoutExplanation))
            setNegativeButton(getString(R.string.cancel_UPPERCASE).uppercase(Locale.getDefault())) { dialog, _ ->
                dialog.dismiss()
            }
            setPositiveButton(getString(R.string.signOut_UPPERCASE).uppercase(Locale.getDefault())) { dialog, _ ->
                if (agreementsViewModel.isAccountConnected)
                    tridentMainViewModel.isAccountless()
                dialog.dismiss()
                agreementsViewModel.declinePrivacyNotice()
            }
        }
    }

    /**
     * Most events leave this screen, but PrivacyNoneEvent stays here and only sets up the toolbar.
     * Destination names passed as strings must match what NavigationHelper expects.
     */
    private fun onAgreementsEvent(event: AgreementsViewModel.PrivacyNoticeEvent) {
        when (event) {
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyLandingEvent -> {
                NavigationHelper.navigateToNavGraph(navController)
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyAccountEvent -> {
                NavigationHelper.navigateToAgreementsGraph(
                    navController,
                    "createAnAccountFragment"
                )
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyHipaaEvent -> {
                navController.navigateToDirections(AgreementsNavDirections.toFirstStep())
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyResearchEvent -> {
                navController.navigateToDirections(AgreementsNavDirections.toSecondStep())
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyPhoneWarningsEvent -> {
                navController.navigateToDirections(AgreementsNavDirections.toThirdStep())
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyCompleteEvent -> {
                NavigationHelper.navigateToNavGraph(navController)
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyAccountlessEvent -> {
                NavigationHelper.navigateToUnitOfMeasurement(navController)
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyRetryEvent -> {
                NavigationHelper.navigateToNavGraph(navController)
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyNoneEvent -> {
                setupToolbar()
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyTransitionEvent -> {
                NavigationHelper.navigateToDestinationId(navController, R.id.settings_graph)
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacySensorResultsEvent -> {
                // These options pop agreements_graph inclusively and are used only when the branch
                // leads to sensor activation.
                val navOptions =
                    NavOptions.Builder().setPopUpTo(R.id.agreements_graph, true, false)
                        .build()  // <-- clear backstack

                val sensorActivationDestination = startupViewModel.getStartFragmentName()
                // The "HOME_FRAGMENT" name goes home without the pop options. Any other name from
                // startupViewModel is passed as the sensorActivationDestination argument.
                if (sensorActivationDestination == "HOME_FRAGMENT") {
                    NavigationHelper.navigateToHomeWithOptions(navController)
                } else {
                    val args = Bundle()
                    args.putString(
                        "sensorActivationDestination",
                        sensorActivationDestination
                    )
                    NavigationHelper.navigateToSensorActivationWithArgs(navController, args, navOptions)
                }
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyCreateAccountEvent -> {
                // The drawer username is refreshed before leaving, so the new account shows in the
                // drawer.
                tridentMainViewModel.updateDrawerUsername()
                NavigationHelper.navigateToSensorActivation(
                    navController,
                    "newSensorApplyFragment"
                )
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyAccountCreatedEvent -> {
                val args = NavOptions.Builder().setPopUpTo(R.id.agreements_graph, false, false).build()

                // The global action receives its target screen through the accountGraphDestination
                // argument.
                val args2 = Bundle()
                args2.putString(
                    "accountGraphDestination",
                    "CREATE_NEW_ACCOUNT_FRAGMENT"
                )
                navController.navigateTo(R.id.action_Global_To_LibreViewAccountGraph, args2)
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacySignInEvent -> {
                NavigationHelper.navigateToLibreViewAccountGraph(
                    navController,
                    "LOGIN_FRAGMENT"
                )
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyTermsOfUseEvent -> {
                NavigationHelper.navigateToAgreementsGraph(
                    navController,
                    "termsOfUseAcceptanceFragment"
                )
            }
            AgreementsViewModel.PrivacyNoticeEvent.PrivacyDismissEvent -> {
                // Pops back through agreements_graph inclusively, which closes this flow entirely.
                navController.popBackStackTo(R.id.agreements_graph, true)
            }
        }
    }

    /**
     * A checked bottom box counts as consent at once. Otherwise the dialog asks for consent
     * through its own checkbox.
     */
    private fun onAcceptClicked() {
        if (binding.bottomAcceptanceBox.isChecked) {
            acceptPrivacyNotice()
        } else {
            showAcceptDialog()
        }
    }

    /**
     * The progress bar is hidden here and shown again by onPageStarted once a URL loads. File
     * access stays enabled because the notice is loaded from a file URL, while access from file
     * URLs to other files and origins is turned off.
     */
    private fun setupWebView() {
        binding.loadingProgressBar.visibility = View.INVISIBLE
        binding.webview.apply {
            webFontSize(settings)
            setListener(this@PrivacyNoticeAcceptanceFragment, this@PrivacyNoticeAcceptanceFragment)
            setGeolocationEnabled(false)
            setMixedContentAllowed(true)
            setCookiesEnabled(true)
            setThirdPartyCookiesEnabled(true)
            with(this.settings) {
                javaScriptEnabled = true
                allowFileAccess = true
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = false
                allowContentAccess = true
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
                builtInZoomControls = true
                displayZoomControls = false
            }
            // Every scroll change goes through onWebViewScrolled, which controls whether the
            // acceptance box is visible.
            setOnScrollChangeListener { v, scrollX, scrollY, oldX, oldY ->
                onWebViewScrolled(v, scrollX, scrollY, oldX, oldY)
            }
        }
    }

    private fun onWebViewScrolled(
        v: View,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // The cast holds because this listener is set only on binding.webview.
        val webView = v as WebView
        // canScrollVertically(1) being false means the bottom has been reached, so each scroll
        // event there re-shows the box and moves maxScrollY to the current offset.
        if (!researchLink && !webView.canScrollVertically(1)) {
            binding.bottomAcceptanceBoxContainer.visibility = View.VISIBLE
            maxScrollY = scrollY
        } else if (scrollY < maxScrollY) { // scrolled up
            binding.bottomAcceptanceBoxContainer.visibility = View.GONE
        }
    }

    private fun acceptPrivacyNotice() {
        agreementsViewModel.acceptPrivacyNotice()
    }

    /**
     * Views are looked up on the dialog that showDialog returns. The positive button starts
     * enabled only if the checkbox is already checked, and the listener keeps the two in step
     * afterwards.
     */
    private fun showAcceptDialog() {
        val alertDialog = DialogUtils.showDialog(requireContext()) {
            setView(R.layout.view_agreement_checkbox)
            setPositiveButton(getString(R.string.accept).uppercase(Locale.getDefault())) { dialog, _ ->
                acceptPrivacyNotice()
                dialog.dismiss()
            }
            setNegativeButton(getString(R.string.cancel).uppercase(Locale.getDefault())) { dialog, _ ->
                dialog.dismiss()
            }
        }
        val positiveButton: Button? = alertDialog.findViewById(android.R.id.button1)
        val checkBox: CheckBox? = alertDialog.findViewById(R.id.checkBox)
        checkBox?.text = resources.getString(R.string.privacyNoticeAcceptanceStatement)
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            updateAcceptButtonState(positiveButton, buttonView, isChecked)
        }
        positiveButton?.isEnabled = checkBox!!.isChecked
    }

    /**
     * Only isChecked is used; the button and view parameters match the listener's shape.
     */
    private fun updateAcceptButtonState(
        positiveButton: Button?,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        positiveButton?.isEnabled = isChecked
    }

    /**
     * Adds the back arrow, whose clicks return through onNavigationClick to processBackPressed.
     */
    private fun setupToolbar() {
        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.privacyNoticeTitle,
            R.drawable.ic_arrow_start_black
        )
    }

    /**
     * The toolbar arrow is added only when the notice can be returned from, but the page title is
     * always shown. The web view is configured before the load starts, so its listeners catch the
     * first page callbacks.
     */
    private fun initializeUi() {
        researchLink = agreementsViewModel.isDisplayResearchLink
        if (agreementsViewModel.canReturnFromPrivacyNotice) {
            setupToolbar()
        }
        binding.toolbar.pageTitle.visibility = View.VISIBLE
        binding.toolbar.pageTitle.text = getString(R.string.privacyNoticeTitle)
        setupWebView()
        if (!researchLink) {
            binding.btnDecline.setOnClickListener(::onDeclineClicked)
            DialogUtils.setOnSingleClickListener(binding.btnAccept) { onAcceptClicked() }
        } else {
            binding.topText.visibility = View.GONE
            binding.btnDecline.visibility = View.GONE
            binding.btnAccept.visibility = View.GONE
        }
        getPrivacyNoticeAgreement(getString(R.string.appLocale), binding.webview)
    }

    /**
     * A path cached in the view model skips the fetch. Otherwise the latest "privacy_notice"
     * agreement for the language is fetched on the IO dispatcher, and any exception is logged and
     * turned into null. Accept is enabled only when a path exists, so a failed fetch leaves the
     * notice impossible to accept.
     */
    private fun getPrivacyNoticeAgreement(language: String, webView: WebView) {
        val scope = lifecycleScope
        scope.launch {
            var htmlPath: String? = agreementsViewModel.privacyNoticeInfo?.htmlPath
            if (htmlPath == null) {
                binding.loadingProgressBar.show()
                htmlPath = withContext(Dispatchers.IO) {
                    try {
                        val agreement = serviceDirectory.labelingService.getLatestAgreementAndCacheIt(language, "privacy_notice")
                        agreement.htmlPath
                    } catch (e: Exception) {
                        Logger.error(TAG, "Failed to retrieve latest agreement", e)
                        null
                    }
                }
                binding.loadingProgressBar.hide()
            }
            htmlPath?.let {
                binding.btnAccept.isEnabled = true
                webView.loadUrl("file:///$it")
            } ?: run {
                binding.btnAccept.isEnabled = false
            }
        }
    }

    /**
     * Paired with the hide calls in onPageFinished, onPageError and onSSLError.
     */
    override fun onPageStarted(url: String?, favIcon: Bitmap?) {
        binding.loadingProgressBar.show()
    }

    /**
     * Returns false for every request.
     */
    override fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean {
        return false
    }

    /**
     * A failed load disables accept, so a notice that didn't load can't be agreed to.
     */
    override fun onPageError(
        webResourceRequest: WebResourceRequest,
        webResourceError: WebResourceError
    ) {
        val isRedirect = webResourceRequest.isRedirect
        val error = webResourceError.description
        val message = "isRedirect: $isRedirect onPageError: $error"
        binding.loadingProgressBar.hide()
        binding.btnAccept.isEnabled = false
    }

    override fun onSSLError(webView: WebView?, sslHandler: SslErrorHandler?, sslError: SslError?) {
        val sllErrorMsg = "onSSLError: ${sslError?.primaryError}"

        binding.loadingProgressBar.hide()
    }

    override fun onDownloadRequested(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        contentLength: Long,
        mimeType: String?,
        fileName: String?
    ) {
        // no op
    }

    /**
     * This runs after every finished load, but the tag check in showPrivacyNoticeUpdateDialog
     * stops duplicate dialogs.
     */
    override fun onPageFinished(webView: WebView, url: String?) {
        binding.loadingProgressBar.hide()
        if (agreementsViewModel.isPrivacyNoticePending) {
            showPrivacyNoticeUpdateDialog()
        }
    }

    /**
     * The UI is built and the load started before the observer is attached, and resetPrivacyNotice
     * runs only after the observer is in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        agreementsViewModel.privacyNoticeEvent.observe(viewLifecycleOwner, privacyNoticeObserver)
        agreementsViewModel.resetPrivacyNotice()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TermsOfUseAcceptanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Using the fragment as lifecycle owner keeps the callback active only while this fragment
        // is started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    /**
     * When the Do Not Disturb check reports alarms as unavailable, the dialog isn't shown and the
     * shared flag is set instead. Otherwise the flag is cleared and the dialog is added unless one
     * with the same tag already exists, for example after a re-creation or a second page load.
     */
    private fun showPrivacyNoticeUpdateDialog() {
        if (!NotificationUtils.isAlarmsUnavailableDnd()) {
            if (TridentMainActivityManager.alarmsUnavailablePrivacyNoticeUpdate == true) {
                TridentMainActivityManager.alarmsUnavailablePrivacyNoticeUpdate = false
            }
            if (childFragmentManager.findFragmentByTag("PRIVACY_NOTICE_DIALOG_TAG") == null) {
                childFragmentManager.beginTransaction()
                    .add(PrivacyNoticeDialog(), "PRIVACY_NOTICE_DIALOG_TAG")
                    .commit()
            }
        } else {
            TridentMainActivityManager.alarmsUnavailablePrivacyNoticeUpdate = true
        }
    }

    /**
     * Offers a single OK button and no way to decline, so the only path out of it is the event
     * emission.
     */
    class PrivacyNoticeDialog : DialogFragment() {
        // The screen's view model, so that a dialog the system re-creates still reaches it
        private val agreementsViewModel: AgreementsViewModel by viewModels({ requireParentFragment() }, factoryProducer = { Bootstrapper.viewModelFactory() })

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle(getString(R.string.privacyNoticeTitle))
                .setMessage(getString(R.string.agreementUpdateReviewPn))
                .setPositiveButton(
                    getString(R.string.ok).uppercase(Locale.getDefault())
                ) { dialog, which ->
                    onPositiveClicked(dialog)
                }.create()
        }

        /**
         * The event is emitted before the dialog is dismissed, through the view model shared with
         * the parent screen.
         */
        private fun onPositiveClicked(dialog: DialogInterface) {
            agreementsViewModel.emitPrivacyNoticeEvent()
            dialog.dismiss()
        }
    }
}
