/*
 * Shows the HIPAA authorization agreement inside a web view. When the view is created, the
 * fragment sets up the toolbar and the web view, then loads the agreement. It prefers a cached
 * file path and otherwise asks the labeling service for the latest agreement in the app locale,
 * doing both off the main thread. The fragment is its own toolbar and web view listener, so page
 * callbacks drive the progress bar and the pageLoadSuccess flag. Back presses from the system or
 * the toolbar arrow go to the web view's history first, and only then pop the navigation stack.
 */
package com.renlalio.trident.app.ui.help.view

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
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView
import com.renlalio.trident.app.util.popBackStackLogged
import databinding.HipaaFragmentBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HIPAAAuthorizationFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener,
                                   AbbottWebView.WebViewListener {

    private lateinit var binding: HipaaFragmentBinding
    /**
     * Set true only in onPageFinished, and reset to false on a page error, an SSL error, or when
     * no agreement path could be found.
     */
    private var pageLoadSuccess: Boolean = false
    private val TAG: String = HIPAAAuthorizationFragment::class.java.name

    /**
     * Declared as a getter, so Bootstrapper is asked for the manager on every access rather than
     * once.
     */
    private val agreementProvider: AgreementsManager
        get() = Bootstrapper.getAgreementsManager()

    override fun onActionClick() {
        // The super<> qualifier selects the ToolbarListener implementation of onActionClick.
        super<AppToolbar.ToolbarListener>.onActionClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the fragment as lifecycle owner keeps the callback active only while the
        // fragment is started and removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this) { dispatchWebBackPressed() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Every web and toolbar callback reads binding, so they all depend on this assignment
        // happening first, since lateinit throws if read before it.
        binding = HipaaFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDownloadRequested(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        contentLength: Long,
        mimeType: String?,
        extra: String?,
    ) {
        // noop
    }

    override fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean {
        return false
    }

    override fun onNavigationClick() {
        dispatchWebBackPressed()
    }

    override fun onPageError(request: WebResourceRequest, error: WebResourceError) {
        StringBuilder().append("isRedirect: ")
            .append(request.isRedirect).append(" onPageError: ")
            .append(error.description)
        // A failed load hides the spinner and marks the page as not loaded.
        binding.loadingProgressBar.hide()
        pageLoadSuccess = false
    }

    override fun onPageFinished(webView: WebView, url: String?) {
        binding.loadingProgressBar.hide()
        pageLoadSuccess = true
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        binding.loadingProgressBar.show()
    }

    override fun onSSLError(
        view: WebView?,
        handler: SslErrorHandler?,
        sslError: SslError?,
    ) {
        StringBuilder().append("onSSLError: ")
            .append(sslError?.primaryError)
        binding.loadingProgressBar.hide()
        pageLoadSuccess = false
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.toolbarLayout.setup(
            listener = this,
            titleResId = com.freestylelibre3.app.es.R.string.hipaa,
            iconResId = com.freestylelibre3.app.es.R.drawable.ic_arrow_back)
        configureWebView()
        // Read from a string resource, so the locale follows whichever resource set the device
        // configuration selects.
        val locale: String = getString(com.freestylelibre3.app.es.R.string.appLocale)
        loadHipaaAgreement(locale)
    }

    private fun configureWebView() {
        // INVISIBLE rather than GONE keeps the bar's layout space reserved, so the page does not
        // shift when it appears.
        binding.loadingProgressBar.visibility = View.INVISIBLE
        val webview = binding.webview
        webview.getSettings().setDefaultFontSize(10)
        webview.setListener(this, this)
        webview.setGeolocationEnabled(false)
        webview.setMixedContentAllowed(true)
        webview.setCookiesEnabled(true)
        webview.setThirdPartyCookiesEnabled(true)
        // The agreement is opened from a file URL, so file access stays enabled, while scripts in
        // file pages may not reach other files or origins.
        webview.getSettings().setAllowFileAccess(true)
        webview.getSettings().setAllowFileAccessFromFileURLs(false)
        webview.getSettings().setAllowContentAccess(true)
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false)
        webview.getSettings().setBuiltInZoomControls(true)
        webview.getSettings().setDisplayZoomControls(false)

    }

    // Leaves the screen only when the web view did not handle the back press itself
    private fun dispatchWebBackPressed() {
        if (!binding.webview.handleBackPressed()) {
            navController.popBackStackLogged()
        }
    }

    private fun loadHipaaAgreement(locale: String) {
        lifecycleScope.launch {
            binding.loadingProgressBar.show()
            // lifecycleScope runs on the main thread, so the cache lookup and network call move to
            // IO, and the result comes back to the main thread before any view is touched.
            val agreementPath = withContext(Dispatchers.IO) {
                val cachedPath = agreementProvider.getCachedHipaaAgreementPath()
                // The network is used only when no cached path exists.
                cachedPath ?: getAgreementFromNetwork(locale)
            }
            binding.loadingProgressBar.hide()
            if (agreementPath != null) {
                // Prefixing the scheme turns the local path into a URL the web view can open.
                binding.webview.loadUrl("file:///" + agreementPath)
            } else {
                pageLoadSuccess = false
            }
        }
    }

    private suspend fun getAgreementFromNetwork(locale: String) : String? {
        // Any exception is logged and becomes null, so the caller handles a failed fetch the same
        // as a missing agreement. A null htmlPath gives the same result.
        return try {
            val response = serviceDirectory.labelingService.getLatestAgreementAndCacheIt(locale, "hipaa")
            val path = response.htmlPath
            path
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to retrieve latest agreement", e)
            null
        }
    }
}
