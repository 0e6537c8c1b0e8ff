/*
 * Shows a phone warnings document in a web view, lets the user accept it, and then moves to
 * whichever screen the agreements view model chooses. onCreate registers the back handler,
 * onCreateView inflates the binding, and onViewCreated builds the UI before it observes the view
 * model's events, so the binding exists before any event handler or web callback uses it. The
 * document's file path comes from the view model's cached agreement info, or from a download on
 * the IO dispatcher when that info is absent. The Next button stays disabled whenever no path is
 * found or the page fails to load. A shared preference flag, read when the page finishes loading,
 * decides whether an update dialog appears.
 */
package com.renlalio.trident.app.ui.agreements.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.SharedPreferences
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
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel
import com.renlalio.trident.app.ui.agreements.viewModel.AgreementsViewModel.PhoneWarningsEvent
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.popBackStackTo
import com.freestylelibre3.app.es.R
import databinding.PhoneWarningsAcceptanceBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class PhoneWarningsAcceptanceFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener,
    AbbottWebView.WebViewListener {

    /**
     * Tag passed to Logger when the download fails; it holds the fully qualified class name.
     */
    private val TAG = PhoneWarningsAcceptanceFragment::class.java.name

    /**
     * Lazy, so shared preferences are fetched from Bootstrapper only on first use, which is in the
     * click listener or in onPageFinished.
     */
    private val prefs: SharedPreferences by lazy { Bootstrapper.getSharedPreferences() }

    private lateinit var binding: PhoneWarningsAcceptanceBinding

    /**
     * Scoped to the agreements graph, so this fragment shares state and events with the other
     * screens of that graph, and the instance lives as long as that graph is on the back stack.
     */
    private val agreementsViewModel: AgreementsViewModel by navGraphViewModels(R.id.agreements_graph)

    /**
     * Scoped to the main graph; it is read only to pick the destination for the terms event.
     */
    private val startupViewModel: StartupViewModel by navGraphViewModels(R.id.nav_graph)

    /**
     * Maps each view model event to one navigation call; it is registered with the view lifecycle
     * owner, so it fires only while this fragment's view exists.
     */
    private val phoneWarningsObserver = Observer<PhoneWarningsEvent> { event ->
            when (event) {

                // Each agreement event opens the named destination inside the agreements graph.
                PhoneWarningsEvent.PhoneWarningsHipaaEvent -> {
                    NavigationHelper.navigateToAgreementsGraph(
                        navController,
                        "hipaaAcceptanceFragment"
                    )
                }

                PhoneWarningsEvent.PhoneWarningsPrivacyEvent -> {
                    NavigationHelper.navigateToAgreementsGraph(
                        navController,
                        "privacyNoticeAcceptanceFragment"
                    )
                }

                PhoneWarningsEvent.PhoneWarningsTermsEvent -> {
                    NavigationHelper.navigateToAgreementsGraph(
                        navController,
                        "termsOfUseAcceptanceFragment"
                    )
                }

                PhoneWarningsEvent.PhoneWarningsResearchEvent -> {
                    NavigationHelper.navigateToAgreementsGraph(
                        navController,
                        "researchAcceptanceFragment"
                    )
                }

                // Finishing leaves the agreements graph for the login screen of the account graph.
                PhoneWarningsEvent.PhoneWarningsFinishEvent -> {
                    NavigationHelper.navigateToLibreViewAccountGraph(
                        navController,
                        "LOGIN_FRAGMENT"
                    )
                }

                PhoneWarningsEvent.PhoneWarningsCreateAccountEvent -> {
                    NavigationHelper.navigateToAgreementsGraph(
                        navController,
                        "createAnAccountFragment"
                    )
                }

                // Opens the account graph at its new-account screen by passing that name in the
                // args bundle under accountGraphDestination.
                PhoneWarningsEvent.PhoneWarningsAccountEvent -> {
                    val navOptions = NavOptions.Builder()
                        .setPopUpTo(
                            R.id.agreements_graph,
                            true
                        )
                        .build()

                    val args = Bundle().apply {
                        putString("accountGraphDestination", "CREATE_NEW_ACCOUNT_FRAGMENT")
                    }
                    navController.navigateTo(
                        R.id.action_Global_To_LibreViewAccountGraph,
                        args
                    )
                }

                // Updates the drawer username through the main view model before opening the
                // sensor activation screen.
                PhoneWarningsEvent.PhoneWarningsCompleteEvent -> {
                    tridentMainViewModel.updateDrawerUsername()
                    NavigationHelper.navigateToSensorActivation(
                        navController,
                        "newSensorApplyFragment"
                    )
                }

                PhoneWarningsEvent.PhoneWarningsSignInEvent -> {
                    val navOptions = NavOptions.Builder()
                        .setPopUpTo(
                            R.id.agreements_graph,
                            true
                        )
                        .build()

                    // The start fragment name decides the route: HOME_FRAGMENT goes straight home,
                    // and any other name is passed on as sensorActivationDestination. In that case
                    // the agreements graph is popped inclusively, so back does not return to this
                    // flow.
                    val sensorActivationDestination =
                        startupViewModel.getStartFragmentName()

                    if (sensorActivationDestination == "HOME_FRAGMENT") {
                        NavigationHelper.navigateToHomeWithOptions(navController)
                    } else {
                        val args = Bundle().apply {
                            putString("sensorActivationDestination", sensorActivationDestination)
                        }
                        NavigationHelper.navigateToSensorActivationWithArgs(navController, args, navOptions)
                    }
                }

                // The tutorial and accountless events both lead to the unit of measurement screen;
                // the accountless one first calls isAccountless on the main view model.
                PhoneWarningsEvent.PhoneWarningsTutorialEvent -> {
                    NavigationHelper.navigateToUnitOfMeasurement(navController)
                }

                is PhoneWarningsEvent.PhoneWarningsAccountlessEvent -> {
                    tridentMainViewModel.isAccountless()
                    NavigationHelper.navigateToUnitOfMeasurement(navController)
                }

                // Pops up to and including the agreements graph, which leaves the whole flow.
                PhoneWarningsEvent.PhoneWarningsExitEvent -> {
                    navController.popBackStackTo(R.id.agreements_graph, true)
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        binding = PhoneWarningsAcceptanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // Observed only after initializeUi, so event handlers find the button and web view already
        // configured.
        agreementsViewModel.phoneWarningsEvent.observe(viewLifecycleOwner, phoneWarningsObserver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the fragment as lifecycle owner, so the callback is active only while
        // the fragment is started. It replaces the default back action, so the system back key
        // never pops this screen by itself.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    /**
     * Toolbar navigation first lets the web view step back through its own history; only when it
     * has no earlier page does the screen-level back logic run.
     */
    override fun onNavigationClick() {
        val webView = binding.webviewBody
        if (!webView.handleBackPressed()) {
            processBackPressed()
        }
    }

    private fun initializeUi() {
        // When isNotPhoneWarningsStage is true the toolbar gets a back arrow. When it is false the
        // title is set directly, the button reads OK, and no navigation icon is set up.
        val isInPhoneWarningsFlow = agreementsViewModel.isOutsidePhoneWarningsStage

        if (isInPhoneWarningsFlow) {
            setupToolbar()
        } else {
            binding.toolbar.pageTitle.text = getString(R.string.os_feature_warning_title)
            binding.btnPhoneWarningsNext.text = getString(R.string.ok)
        }
        setupWebView()
        binding.btnPhoneWarningsNext.run {
            // The isAdded check skips acceptance if the fragment is no longer attached when the
            // click runs. Accepting also writes false to the preference flag, which is the value
            // that lets onPageFinished show the update dialog on a later load while warnings are
            // still pending.
            DialogUtils.setOnSingleClickListener(binding.btnPhoneWarningsNext) {
                if (this@PhoneWarningsAcceptanceFragment.isAdded) {
                    agreementsViewModel.phoneWarningsAccepted()
                    prefs.edit().putBoolean(
                        "KEY_PHONE_WARNING_STATE_PREFERENCE",
                        false
                    ).apply()
                }
            }
        }
        // The locale string resource selects which language version of the document is downloaded.
        val language = getString(R.string.appLocale)
        loadPhoneWarningsContent(language)
    }

    /**
     * Loads the phone warnings document, downloading it when it is not cached yet, and shows it
     * in the web view.
     *
     * @param language app locale
     */
    private fun loadPhoneWarningsContent(language: String) {
        // Runs on the fragment's lifecycleScope, and the binding updates run on the main thread
        // after withContext returns.
        lifecycleScope.launch {
            var computedPhoneWarningsPath =
                agreementsViewModel.phoneWarningsInfo?.htmlPath

            // A cached path skips both the network call and the spinner.
            if (computedPhoneWarningsPath == null) {

                binding.loadingProgressBar.show()

                computedPhoneWarningsPath =
                        withContext(Dispatchers.IO) {
                        // Any exception from the download is logged and turned into null, which
                        // disables the Next button below instead of ending the coroutine with an
                        // error.
                        try {
                            val computedPhoneWarningsTuple = serviceDirectory.labelingService
                                .getLatestAgreementAndCacheIt(
                                    language,
                                    "phone_warnings"
                                )
                            computedPhoneWarningsTuple.htmlPath
                        } catch (e: Exception) {
                            Logger.error(TAG, "Failed to retrieve latest agreement", e)
                            null
                        }
                    }

                binding.loadingProgressBar.hide()
            }

            // populate view with the phone warnings content
            if (computedPhoneWarningsPath != null) {
                binding.btnPhoneWarningsNext.isEnabled = true
                // The cached HTML is loaded as a local file URL, which is why file access is
                // enabled in setupWebView.
                binding.webviewBody.loadUrl("file:///$computedPhoneWarningsPath")
            } else {
                // Without a document there is nothing to accept, so the button stays off.
                binding.btnPhoneWarningsNext.isEnabled = false
            }
        }
    }

    private fun setupWebView() {
        // INVISIBLE hides the spinner but keeps its layout space until the first load shows it.
        binding.loadingProgressBar.visibility = View.INVISIBLE
        val webView = binding.webviewBody
        val settings = webView.settings

        webFontSize(settings)
        //Listener for the web view load
        webView.setListener(this, this)
        webView.setGeolocationEnabled(false)
        webView.setMixedContentAllowed(true)
        webView.setCookiesEnabled(true)
        webView.setThirdPartyCookiesEnabled(true)
        // JavaScript is off, while file access, including access from file URLs, is on, because
        // the document is loaded from a local file path.
        webView.settings.javaScriptEnabled = false
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowContentAccess = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false

        // The back key moves to the previous page in the web view's history when there is one.
        // Returning false otherwise passes the key on, where the back callback from onCreate
        // handles it.
        webView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                if (event.action != KeyEvent.ACTION_DOWN) {
                    webView.goBack()
                }
                return@setOnKeyListener true
            }
            false
        }
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        binding.loadingProgressBar.show()
    }

    /**
     * The dialog check runs here, after the page has loaded, so the dialog appears over the
     * rendered document and not over an empty view.
     */
    override fun onPageFinished(webView: WebView, url: String?) {
        binding.loadingProgressBar.hide()

        //We will check if we need to show this dialog in this section so that we do it once.
        if (
            agreementsViewModel.isPhoneWarningsUpdatePending &&
            !prefs.getBoolean("KEY_PHONE_WARNING_STATE_PREFERENCE", false)
        ) {
            showPhoneWarningsDialog()
        }
    }

    /**
     * A failed resource load disables Next, so the user cannot accept a page that did not load.
     */
    override fun onPageError(request: WebResourceRequest, error: WebResourceError) {
        binding.loadingProgressBar.hide()
        binding.btnPhoneWarningsNext.isEnabled = false
    }

    /**
     * An SSL error is treated like a load error: the spinner stops and Next is disabled.
     */
    override fun onSSLError(view: WebView?, handler: SslErrorHandler?, sslError: SslError?) {
        binding.loadingProgressBar.hide()
        binding.btnPhoneWarningsNext.isEnabled = false
    }

    override fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean {
        return false
    }

    override fun onDownloadRequested(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        contentLength: Long,
        mimeType: String?,
        extra: String?
    ) {
    }

    /**
     * Back acts only when isNotPhoneWarningsStage is true, and then asks the view model to resolve
     * the flow; the observer turns the resulting event into navigation. Otherwise back does
     * nothing on this screen.
     */
    private fun processBackPressed() {
        if (agreementsViewModel.isOutsidePhoneWarningsStage) {
            agreementsViewModel.resolvePhoneWarningsFlow()
        }
    }

    /**
     * When Do Not Disturb makes alarms unavailable, the dialog is deferred by setting the
     * manager's flag to true instead of showing it. Otherwise a pending flag is cleared, and the
     * tag lookup keeps at most one dialog instance attached, even if this method runs more than
     * once.
     */
    private fun showPhoneWarningsDialog() {
        val doNotDisturb = NotificationUtils.isAlarmsUnavailableDnd()
        if(!doNotDisturb) {
            if (
                TridentMainActivityManager.getAlarmsUnavailablePhoneWarningsUpdate() == true
            ) {
                TridentMainActivityManager.setAlarmsUnavailablePhoneWarningsUpdate(false)
                showPhoneWarningsDialog()
                return
            }
            if (childFragmentManager.findFragmentByTag("PHONE_WARNINGS_DIALOG_TAG") == null) {
                childFragmentManager.beginTransaction().run {
                    add(PhoneWarningDialog(), "PHONE_WARNINGS_DIALOG_TAG")
                    commit()
                }
            }
        }else{
            TridentMainActivityManager.setAlarmsUnavailablePhoneWarningsUpdate(true)
        }
    }

    /**
     * Class to implement dialog to Display recent Updates on Phone Warnings.
     */
    class PhoneWarningDialog : DialogFragment() {

        /**
         * Builds the dialog from the hosting activity with a single OK button that only dismisses
         * it. It writes no state, so closing it does not accept the warnings.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle(getString(R.string.os_feature_warning_title))
                .setMessage(getString(R.string.os_feature_warning_update))
                .setPositiveButton(
                    getString(R.string.ok).uppercase(Locale.getDefault())) { dialog, _ -> dialog.dismiss() }
                .create()
        }
    }

    /**
     * Because this fragment is passed as the listener, clicks on the back arrow arrive in
     * onNavigationClick.
     */
    private fun setupToolbar() {
        val toolbar = binding.toolbar.toolbarLayout
        val title = getString(R.string.os_feature_warning_title)
        toolbar.setPageTitleWithBackAction(this, title, R.drawable.ic_arrow_start_black)
    }
}
