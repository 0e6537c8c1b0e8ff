/*
 * Shows the compatible-sensors page in a WebView. Once the view exists, it observes the view
 * model's state and calls fragmentStart. A URL state loads that URL with its headers, and an error
 * state shows a dialog. The progress bar follows page loading, and both system back and the
 * toolbar close icon pop the back stack.
 */
package com.renlalio.trident.app.ui.compatibleSensors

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
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.popBackStackLogged
import com.freestylelibre3.app.es.R

class CompatibleSensorsFragment : WebViewFragment() {

    /**
     * Scoped to this fragment by viewModels(), so its state outlives view recreation but not the
     * fragment itself.
     */
    private val compatibleSensorViewModel: CompatibleSensorViewModel by viewModels()

    // State Observers

    private val complaintSensorObserver =
        Observer<CompatibleSensorViewModel.ComplaintSensorState> { state ->
            if (state is CompatibleSensorViewModel.ComplaintSensorState.SensorUrl) {
                loadSensorUrl(state)
            } else if (state is CompatibleSensorViewModel.ComplaintSensorState.ErrorState) {
                val context = requireContext()
                DialogUtils.showDialog(context) {
                    setMessage(state.errorMessage)
                    setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
            }
        }

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing this as the owner ties the callback to the fragment's lifecycle, so it only
        // intercepts back while the fragment is at least started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The observer is registered against viewLifecycleOwner before fragmentStart is called, so
        // state produced by that call reaches it; each view recreation registers again and calls
        // fragmentStart again.
        super.onViewCreated(view, savedInstanceState)

        //region Setup state observers
        compatibleSensorViewModel.complaintSensorLiveData.observe(
            viewLifecycleOwner,
            complaintSensorObserver
        )
        //endregion Setup state observers

        compatibleSensorViewModel.fragmentStart()
    }

    // WebView

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        // Shown on every page start and hidden on finish, load error or SSL error, so failed loads
        // also stop the spinner.
        binding.loadingProgressBar.show()
    }

    override fun onPageFinished(webView: WebView, url: String?) {
        binding.loadingProgressBar.hide()
    }

    override fun onPageError(request: WebResourceRequest, error: WebResourceError) {
        binding.loadingProgressBar.hide()
    }

    override fun onSSLError(
        view: WebView?, handler: SslErrorHandler?, error: SslError?
    ) {
        binding.loadingProgressBar.hide()
    }

    override fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean {
        // Returns true only for a request whose URL string is empty; any other URL returns false.
        return webResourceRequest.url.toString().isEmpty()
    }

    override fun onDownloadRequested(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        contentLength: Long,
        mimetype: String?,
        filename: String?
    ) {
    }

    // WebView Navigation

    override fun onNavigationClick() {
        processBackPressed()
    }

    // Setup

    override fun setupToolbar() {
        // Passing this as the listener routes the close icon to onNavigationClick, which pops the
        // back stack just as system back does.
        binding.toolbar.toolbarLayout.setPageTitleWithBackAction(
            listener = this,
            title = getString(R.string.helpItemTitleCompatibleSensors),
            iconResId = R.drawable.ic_close
        )
    }

    private fun loadSensorUrl(urlInfo: CompatibleSensorViewModel.ComplaintSensorState.SensorUrl) {
        // The headers carried in the state go with this initial request.
        binding.abbottWebView.loadUrl(urlInfo.url, urlInfo.headers)
    }

    // Navigation

    private fun processBackPressed() {
        navController.popBackStackLogged()
    }
}
