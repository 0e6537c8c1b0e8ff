/*
 * Shows the privacy notice HTML inside the web view provided by WebViewFragment, optionally
 * jumping to an anchor passed in the fragment arguments. The load first asks the agreements
 * manager for a cached copy. If there is none, it fetches and caches the latest agreement through
 * the labeling service on the IO dispatcher. Back presses from the system and from the toolbar
 * both pop the navigation back stack.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.frameworks.ui.fragments.WebViewFragment
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.util.popBackStackLogged
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrivacyNoticeFragment : WebViewFragment() {

    private val TAG = PrivacyNoticeFragment::class.java.name

    // accessors

    private fun agreementRepository(): AgreementsManager {
        return Bootstrapper.getAgreementsManager()
    }

    // public functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    // override from WebViewFragment
    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing loads when the fragment has no arguments. When arguments exist but lack
        // "anchorString", the default "" loads the page without an anchor.
        this.arguments?.getString("anchorString", "")?.let { anchorString ->
            loadPrivacyNoticeAgreement(anchorString)
        }
    }

    // override from WebViewFragment
    override fun setupToolbar() {
        binding.toolbar.toolbarLayout.setup(this, R.string.privacyNoticeTitle, R.drawable.ic_arrow_back)
    }

    // private functions
    /**
     * Load the html privacy notice document in WebView
     */
    private fun loadPrivacyNoticeAgreement(anchorString: String) {
        lifecycleScope.launch {
            binding.loadingProgressBar.show()
            // The cache lookup runs on the main thread, and only the network fetch below is moved
            // to IO.
            var latestAgreementPath = agreementRepository().getCachedPrivacyNoticePath()
            binding.loadingProgressBar.hide()
            if (latestAgreementPath == null) {
                binding.loadingProgressBar.show()
                // Any exception from the fetch is logged and turned into null. In that case the
                // page stays empty and no message is shown.
                latestAgreementPath = withContext(Dispatchers.IO) {
                    try {
                        serviceDirectory.labelingService.getLatestAgreementAndCacheIt(
                            getString(R.string.appLocale),
                            "privacy_notice"
                        ).htmlPath
                    } catch (e: Exception) {
                        Logger.error(TAG, "Failed to retrieve latest agreement", e)
                        null
                    }
                }
                binding.loadingProgressBar.hide()
            }
            if (latestAgreementPath != null) {
                binding.abbottWebView.loadUrl("file:///$latestAgreementPath$anchorString")
            }
        }
    }

    private fun processBackPressed() {
        // No web history step is taken here, so every back press leaves the screen.
        navController.popBackStackLogged()
    }
}
