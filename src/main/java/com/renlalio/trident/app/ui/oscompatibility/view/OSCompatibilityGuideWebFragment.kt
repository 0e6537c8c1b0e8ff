/*
 * Shows a compatibility guide page in a web view, loading a URL read from app configuration when
 * it starts. The web view stays hidden until a load finishes without a main-frame error. Page
 * errors and SSL errors both open a network error dialog. Retry reloads the URL. Cancel or the
 * back key marks the OS compatibility request as not to be fetched and leaves the screen. Leaving
 * through the toolbar logs an analytics event with the saved compatibility status, then goes back.
 */
package com.renlalio.trident.app.ui.oscompatibility.view

import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.ui.fragments.WebViewFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.startup.Bootstrapper
import compatibility.CompatibilityStatus
import com.renlalio.trident.app.ui.oscompatibility.viewModel.OSCompatibilityViewModel
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R

class OSCompatibilityGuideWebFragment : WebViewFragment() {
    private val TAG = OSCompatibilityGuideWebFragment::class.java.name
    /**
     * Set only by main-frame errors in onPageError and cleared before each load; onPageFinished
     * reads it to decide whether to show the web view.
     */
    private var pageLoadFailed = false
    private val osCompatibilityViewModel: OSCompatibilityViewModel by viewModels {
        Bootstrapper.viewModelFactory()
    }

    private fun loadGuideUrl(){
        val guideUrl = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.CompatibilityGuideURL.toString()).toString()
        // If the configured value is not a valid URL, nothing is loaded and the flag is left as it
        // was.
        if (URLUtil.isValidUrl(guideUrl)) {
            // Cleared before loading so that a retry after a failed load can show the page once it
            // finishes.
            pageLoadFailed = false
            binding.abbottWebView.loadUrl(guideUrl);
        }
    }

    private fun showErrorDialog(enableRetry: Boolean){
        context?.showDialog {
            setMessage(getString(R.string.defaultNetworkErrorMessage))
            // Retry is offered for page errors; SSL errors pass false and get only the cancel
            // button.
            if (enableRetry){
                setPositiveButton(context.getString(R.string.retry)) { dialog, _ ->
                    dialog.dismiss()
                    loadGuideUrl()
                }
            }
            setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                TridentMainActivityManager.setOSCompatibilityRequestShouldNotBeFetched(true)
                onBackPressed()
            }
            // The back key does the same as cancel, so the dialog cannot be closed while leaving
            // the user on a hidden web view.
            setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                    TridentMainActivityManager.setOSCompatibilityRequestShouldNotBeFetched(true)
                    onBackPressed()
                    return@setOnKeyListener true
                }
                // Other keys return false so the dialog handles them as usual.
                false
            }
        }
    }

    override fun onNavigationClick() {
        // The event is logged only when a status is available; any other status falls to the empty
        // branch. For example, a saved COMPATIBLE status sends "exit" = "compatible".
        if (osCompatibilityViewModel.isStatusAvailable()){
            when (CompatibilityStatus.getSavedStatus()) {
                CompatibilityStatus.COMPATIBLE -> {
                    val bundle = Bundle()
                    bundle.putString("exit", "compatible")
                    ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmUpdates.ViewCompatibility.key, bundle)

                }
                CompatibilityStatus.INCOMPATIBLE -> {
                    val bundle = Bundle()
                    bundle.putString("exit", "incompatible")
                    ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmUpdates.ViewCompatibility.key, bundle)
                }
                CompatibilityStatus.UNTESTED -> {
                    val bundle = Bundle()
                    bundle.putString("exit", "untested")
                    ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.AlarmUpdates.ViewCompatibility.key, bundle)
                }
                else -> {}
            }
        }
        // Back navigation happens whether or not an event was logged.
        super.onBackPressed()
    }

    override fun onPageError(request: WebResourceRequest, error: WebResourceError) {
        // Any error hides the view, but a sub-resource error leaves the flag false, so the next
        // onPageFinished shows the view again.
        if (request.isForMainFrame) pageLoadFailed = true
        binding.abbottWebView.visibility = View.GONE
        showErrorDialog(true)
        super.onPageError(request, error)
    }
    override fun onPageFinished(webView: WebView, url: String?) {
        if (!pageLoadFailed) binding.abbottWebView.visibility = View.VISIBLE
        super.onPageFinished(webView, url)
    }

    override fun onSSLError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Shows the dialog without a retry button.
        showErrorDialog(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadGuideUrl()
        // This background shows while the web view is hidden.
        binding.abbottWebViewBackground.background = ContextCompat.getDrawable(requireContext(), R.drawable.compat_guide_retry_background)
    }

    override fun setupToolbar() {
        binding.toolbar.toolbarLayout.setup(this, R.string.compatibility_guide_camel, R.drawable.ic_arrow_back)
    }
}
