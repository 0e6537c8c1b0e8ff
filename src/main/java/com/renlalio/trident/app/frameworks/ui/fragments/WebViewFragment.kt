/*
 * Base screen that hosts a web view, configures it, and ties its progress bar, back handling and
 * lifecycle to the fragment. onViewCreated runs the subclass's toolbar setup, then setupView
 * applies the web settings and registers this fragment as the view's listener. The page callbacks
 * show the progress bar when a page starts and hide it on finish, page error or SSL error. Back
 * presses go first to the web view's history and pop the navigation stack only when there is no
 * page to go back to. The binding is recreated for each view, while resume, pause, destroy and
 * activity results are forwarded to the web view.
 */
package com.renlalio.trident.app.frameworks.ui.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.activity.addCallback

import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView
import com.renlalio.trident.app.util.popBackStackLogged

import databinding.WebViewBinding

abstract class WebViewFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener, AbbottWebView.WebViewListener {

    private val TAG = javaClass.name
    lateinit var binding: WebViewBinding
      protected set

    private fun dispatchWebBackPressed() {
        // Leave the screen only when the web view has no page to go back to
        if (!binding.abbottWebView.handleBackPressed()) {
            navController.popBackStackLogged()
        }
    }

    protected abstract fun setupToolbar()

    private fun setupView() {
        binding.loadingProgressBar.visibility = View.INVISIBLE
        binding.abbottWebView.apply {
            webFontSize(settings)
            setListener(this@WebViewFragment, this@WebViewFragment)
            setGeolocationEnabled(false)
            setMixedContentAllowed(false)
            setCookiesEnabled(true)
            setThirdPartyCookiesEnabled(true)

            // File access stays allowed, while pages loaded from file URLs are barred from reading
            // other files or other origins.
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowContentAccess = true
            settings.allowUniversalAccessFromFileURLs = false
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
        }
    }
    fun hideProgressBar() {
        binding.loadingProgressBar.hide()
    }

    override fun onActionClick() {
    }
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        binding.abbottWebView.onActivityResult(requestCode, resultCode, data)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is registered with this fragment as its lifecycle owner, so it is active
        // only while the fragment is at least started and is removed when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            dispatchWebBackPressed()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A fragment can create its view again after onDestroyView, so the earlier web view is
        // destroyed before the binding is replaced.
        if (::binding.isInitialized) {
            binding.abbottWebView.onDestroy()
        }
        binding = WebViewBinding.inflate(inflater, container, false)
        return binding.root
    }
    override fun onDestroy() {
        binding.abbottWebView.onDestroy()
        super.onDestroy()
    }

    override fun onDownloadRequested(
        url: String?,
        user_agent: String?,
        content_disposition: String?,
        content_length: Long,
        mimetype: String?,
        fileName: String?
    ) {
    }

    override fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean {
        return false
    }

    override fun onNavigationClick() {
        // Calls the base fragment's onBackPressed directly instead of the web history path used by
        // the system back callback.
        super.onBackPressed()
    }

    override fun onPageError(
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        binding.loadingProgressBar.hide()
        Log.d(TAG, "isRedirect: ${request.isRedirect} onPageError: ${error.description}")
    }

    override fun onPageFinished(
        webView: WebView,
        url: String?
    ) {
        binding.loadingProgressBar.hide()
    }

    override fun onPageStarted(
        url: String?,
        favicon: Bitmap?
    ) {
        binding.loadingProgressBar.show()
    }

    override fun onResume() {
        super.onResume()
        binding.abbottWebView.onResume()
    }

    override fun onPause() {
        binding.abbottWebView.onPause()
        super.onPause()
    }

    override fun onSSLError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // Only the primary error code is logged, and it is null when no error object arrives.
        val integer = error?.primaryError
        Log.d(TAG, "onSSLError: $integer")
        binding.loadingProgressBar.hide()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()
        setupView()
    }

    /**
     * Shows the bar, runs block on the calling thread, hides the bar and returns block's result,
     * which may be null, unchanged.
     */
    protected fun <T : Any> showLoadingWhile(
        block: () -> T?
    ): T? {
        binding.loadingProgressBar.show()
        val response: T? = block()
        binding.loadingProgressBar.hide()
        return response
    }
}
