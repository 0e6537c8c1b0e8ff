/*
 * Shows the locally cached phone warnings HTML document in a web view under a toolbar, with back
 * navigation first stepping through the web view's own history. onCreateView inflates the binding
 * and configures the web view through setupView, then onViewCreated sets up the toolbar and starts
 * the load. The load looks up the cached file path off the main thread, then either opens it as a
 * file URL or shows an error dialog. The system back callback and the toolbar's navigation button
 * both go through processBackPressed. The binding is assigned in onCreateView, so every other
 * method depends on that having run first.
 */
package com.renlalio.trident.app.ui.help.view

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.popBackStackLogged
import com.freestylelibre3.app.es.R
import databinding.WebViewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneWarningsFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    protected lateinit var binding: WebViewBinding

    private val TAG = javaClass.name

    /**
     * Load the html Phone Warnings document in WebView
     */
    private fun loadPhoneWarningsAgreement(languageTag: String, webview: WebView) {
        // The coroutine belongs to the fragment's lifecycleScope, so it is cancelled when the
        // fragment is destroyed. The progress bar calls before and after the lookup run on the
        // main thread.
        lifecycleScope.launch {
            binding.loadingProgressBar.show()
            // Only the cache lookup runs on the IO dispatcher. Execution then resumes on the main
            // thread to update the views.
            val latestAgreementPath = withContext(Dispatchers.IO) {
                Bootstrapper.getAgreementsManager().getCachedPhoneWarningsPath()
            }
            binding.loadingProgressBar.hide()
            if (latestAgreementPath != null) {
                webview.loadUrl("file:///$latestAgreementPath")
            } else {
                // Without a cached copy, nothing is fetched. The user gets an error dialog whose
                // OK button only dismisses it, and the web view stays empty.
                DialogUtils.showDialog(
                    requireActivity()
                ) {
                    setTitle(R.string.errorMsgUnexpected)
                    setMessage(R.string.pageNotFoundErrorMessage)
                    setPositiveButton(
                        getString(R.string.ok),
                    ) { dialogInterface, _ -> dialogInterface.dismiss() }
                }
            }
        }
    }

    private fun processBackPressed() {
        // The navigation back stack is popped only when the web view reports that it did not
        // consume the back press itself.
        if (!binding.abbottWebView.handleBackPressed()) {
            navController.popBackStackLogged()
        }
    }

    private fun setupView() {
        // The bar starts invisible. show() in the loader or in onPageStarted makes it visible.
        binding.loadingProgressBar.visibility = View.INVISIBLE
        val abbottWebView = binding.abbottWebView

        val settings = abbottWebView.settings
        webFontSize(settings)

        abbottWebView.setGeolocationEnabled(false)
        abbottWebView.setMixedContentAllowed(true)
        abbottWebView.setCookiesEnabled(true)
        abbottWebView.setThirdPartyCookiesEnabled(true)

        abbottWebView.getSettings().setAllowFileAccess(true)
        abbottWebView.getSettings().setAllowFileAccessFromFileURLs(false)
        abbottWebView.getSettings().setAllowContentAccess(true)
        abbottWebView.getSettings().setAllowUniversalAccessFromFileURLs(false)
        abbottWebView.getSettings().setBuiltInZoomControls(false)
        abbottWebView.getSettings().setDisplayZoomControls(false)

        // Hardware back keys reach onBackKey while the web view has focus.
        abbottWebView.setOnKeyListener { _, keyCode, event ->
            onBackKey(
                abbottWebView,
                keyCode,
                event
            )
        }

        abbottWebView.webViewClient = object : WebViewClient() {
            override fun doUpdateVisitedHistory(
                view: WebView?,
                url: String?,
                isReload: Boolean
            ) {
                super.doUpdateVisitedHistory(view, url, isReload)

                // Only non-reload history updates hide the bar. On a reload, the bar stays until
                // onPageFinished.
                if (url != null) {
                    if (!isReload) {
                        binding.loadingProgressBar.hide()
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(abbottWebView, url)
                binding.loadingProgressBar.hide()
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                binding.loadingProgressBar.show()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is registered with this fragment as lifecycle owner, so it is active only
        // while the fragment is started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = WebViewBinding.inflate(inflater, container, false)

        setupView()

        return binding.root
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.os_feature_warning_title,
            R.drawable.ic_arrow_back
        )

        val languageTag = getString(R.string.appLocale)
        loadPhoneWarningsAgreement(languageTag, binding.abbottWebView)
    }

    /**
     * Both the down and up events of a back key are consumed while the web view has history, and
     * only the non-down event calls goBack(). One press therefore moves back exactly one page.
     * When there is no history, false lets the key reach the activity's back handling.
     */
    private fun onBackKey(webView: AbbottWebView, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if (event?.action != KeyEvent.ACTION_DOWN) {
                webView.goBack()
            }
            return true
        }
        return false
    }
}
