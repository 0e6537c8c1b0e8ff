/*
 * Shows a web page whose address and request headers come from a view model. On view creation it
 * subscribes to the view model's state and then calls fragmentStart. A SensorUrl state loads that
 * page with its headers, and an ErrorState opens a dialog with a single dismiss button. The
 * progress bar appears when a page starts loading and hides when it finishes, fails, or hits an
 * SSL error. Both the toolbar close icon and the system back button pop the navigation back stack.
 */
package com.renlalio.trident.app.ui.libreview.view.signup

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.renlalio.trident.app.frameworks.ui.fragments.WebViewFragment
import com.renlalio.trident.app.ui.libreview.viewModel.CompatibleSensorViewModel
import com.renlalio.trident.app.ui.libreview.viewModel.CompatibleSensorViewModel.ComplaintSensorState
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.popBackStackLogged
import com.freestylelibre3.app.es.R

class CompatibleSensorFragment : WebViewFragment() {

    /**
     * This view model is scoped to this fragment alone, unlike the graph-scoped one used by
     * ConfirmCountryFragment, so each new instance of the screen gets its own.
     */
    private val viewModel by viewModels<CompatibleSensorViewModel>()

    override fun setupToolbar() {
        val title = getString(R.string.helpItemTitleCompatibleSensors)
        binding.toolbar.toolbarLayout.setPageTitleWithBackAction(this, title, R.drawable.ic_close)
    }

    /**
     * The observer is kept in a field so the same instance is registered each time, and it is
     * bound to viewLifecycleOwner, so it stops receiving states once the view is destroyed.
     */
    private val complaintSensorObserver = Observer<ComplaintSensorState> { handleViewModelEvent(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.complaintSensorLiveData.observe(viewLifecycleOwner, complaintSensorObserver)
        // This runs only after the observer is attached, so whatever state fragmentStart produces
        // is delivered to handleViewModelEvent.
        viewModel.fragmentStart()
    }

    private fun handleViewModelEvent(state: ComplaintSensorState) {
        when (state) {
            is ComplaintSensorState.SensorUrl -> {
                loadEventUrl(state)
            }
            is ComplaintSensorState.ErrorState -> {
                // requireContext throws if the fragment is no longer attached when an error state
                // arrives.
                val safeContext = requireContext()
                DialogUtils.showDialog(safeContext) {
                    setMessage(state.errorMessage)
                    setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                }
            }
        }
    }

    private fun loadEventUrl(state: ComplaintSensorState.SensorUrl) {
        // The headers from the state are sent as extra HTTP request headers with this first load
        // only.
        binding.abbottWebView.loadUrl(state.url, state.headers)
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because the callback is tied to this fragment's lifecycle, system back triggers
        // processBackPressed only while this fragment is active.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    /**
     * This returns true only when the request URL converts to an empty string; any non-empty URL
     * returns false.
     */
    override fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean =
        webResourceRequest.url.toString().isEmpty()

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        binding.loadingProgressBar.show()
    }

    override fun onPageError(request: WebResourceRequest, error: WebResourceError) {
        binding.loadingProgressBar.hide()
    }

    override fun onSSLError(
        view: WebView?, handler: SslErrorHandler?, error: SslError?
    ) {
        // This only hides the progress bar, matching how page errors and finished loads are
        // handled.
        binding.loadingProgressBar.hide()
    }

    override fun onPageFinished(webView: WebView, url: String?) {
        binding.loadingProgressBar.hide()
    }

    override fun onDownloadRequested(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        contentLength: Long,
        mimetype: String?,
        filename: String?
    ) {
        // Do nothing
    }

    private fun processBackPressed() {
        // The toolbar close action and system back both end here, so closing the screen always
        // returns to the previous destination.
        navController.popBackStackLogged()
    }
}
