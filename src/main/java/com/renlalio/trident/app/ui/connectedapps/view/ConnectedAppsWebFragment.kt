/*
 * Shows the connected apps page in a WebView fragment, driven by two LiveData streams from a view
 * model shared across the navigation graph. Opened without arguments, it parses the account's
 * birth date and asks the view model to check whether the user is a minor. The minor result is fed
 * into updateConnectedApps, and the resulting UI state loads a share link, shows an error, goes to
 * the parent password screen or pops back. Opened with a true parentPasswordValidated argument, it
 * skips the check and requests the visible state directly.
 */
package com.renlalio.trident.app.ui.connectedapps.view

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.WebViewFragment
import com.renlalio.trident.app.ui.connectedapps.viewModel.ConnectedAppsViewModel
import com.renlalio.trident.app.ui.connectedapps.viewModel.ConnectedAppsViewModel.ConnectedAppsUiState
import com.renlalio.trident.app.ui.connectedapps.viewModel.ConnectedAppsViewModel.MinorUiState
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateToDirections
import com.renlalio.trident.app.util.popBackStackLogged
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import java.text.SimpleDateFormat
import network.NetworkUtil

class ConnectedAppsWebFragment : WebViewFragment() {

    /**
     * Scoped to R.id.nav_graph, so every destination in that graph gets the same instance while
     * the graph is on the back stack.
     */
    private val connectedAppsViewModel: ConnectedAppsViewModel by navGraphViewModels(R.id.nav_graph)

    /**
     * Hidden sends the user to the parent password screen. ShareLink loads only when NetworkUtil
     * reports a connection, and otherwise shows a dialog.
     */
    private val connectedAppsObserver = Observer<ConnectedAppsUiState> { event ->
        when (event) {
            is ConnectedAppsUiState.Hidden -> navController.navigateToDirections(ConnectedAppsWebFragmentDirections.actionToParentPassword())
            is ConnectedAppsUiState.ShareLink -> if (NetworkUtil.isConnected(requireContext())) {
                binding.loadingProgressBar.show()
                loadWebUrl(event)
            } else {
                requireContext().showDialog {
                    setMessage(R.string.networkNotConnectedDefault)
                    setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                }
            }

            is ConnectedAppsUiState.Error -> requireContext().showDialog {
                setMessage(event.errorMsg)
                setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            }

            // A Loading state leaves this screen by popping the back stack rather than showing
            // progress.
            ConnectedAppsUiState.Loading -> navController.popBackStackLogged()
        }
    }

    /**
     * The progress bar is hidden on both terminal results, Error and Minor.
     */
    private val isMinorObserver = Observer<MinorUiState> { event ->
        when (event) {
            MinorUiState.Loading -> binding.loadingProgressBar.show()
            is MinorUiState.Error -> {
                binding.loadingProgressBar.hide()
                requireContext().showDialog {
                    setMessage(event.errorMessage)
                    setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                }
            }

            is MinorUiState.Minor -> {
                binding.loadingProgressBar.hide()
                // The minor flag is passed as the argument that onViewCreated sets by name as
                // hidden, so a minor requests the hidden state and an adult the same hidden =
                // false path.
                connectedAppsViewModel.updateConnectedApps(event.isMinor)
            }
        }
    }

    private fun loadWebUrl(shareLink: ConnectedAppsUiState.ShareLink) {
        // The link's headers are sent with the initial request.
        binding.abbottWebView.loadUrl(shareLink.url, shareLink.headers)
    }

    // Passes the account's birth date as yyyyMMdd to the minor check
    private fun syncDateWithViewModel() {
        // For example, a dateOfBirth of 2010-04-05 is parsed and reformatted to 20100405.
        val date = SimpleDateFormat("yyyy-MM-dd").parse("${connectedAppsViewModel.getLibreAccount()?.dateOfBirth}")
        connectedAppsViewModel.checkIfUserIsMinor(SimpleDateFormat("yyyyMMdd").format(date))
    }

    private fun processBackPressed() {
        NavigationHelper.navigateToNavGraph(navController)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is started. System back and the toolbar action both end in
        // processBackPressed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shown before the observers attach, and hidden later by a minor result or by page events.
        binding.loadingProgressBar.show()
        connectedAppsViewModel.getConnectedAppsUiLiveEvent().observe(viewLifecycleOwner, connectedAppsObserver)
        connectedAppsViewModel.getIsMinorUiLiveData().observe(viewLifecycleOwner, isMinorObserver)
        val argument = arguments
        // Null arguments trigger the minor check. Non-null arguments without a true flag
        // (getBoolean defaults to false) trigger neither the check nor an update.
        argument?.let {
            val isParentalPasswordVerified = it.getBoolean("parentPasswordValidated")
            if (isParentalPasswordVerified) {
                connectedAppsViewModel.updateConnectedApps(hidden = false)
            }
        } ?: run { syncDateWithViewModel() }
    }

    override fun onPageFinished(webView: WebView, url: String?) {
        // The toolbar title changes only when the loaded page has a title.
        webView.title?.let { pageTitle ->
            binding.toolbar.toolbarLayout.setPageTitle(pageTitle)
        }
        binding.loadingProgressBar.hide()
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        binding.loadingProgressBar.show()
    }

    override fun onPageError(
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        binding.loadingProgressBar.hide()
    }

    override fun onSSLError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        binding.loadingProgressBar.hide()
    }

    /**
     * Download requests from the page are ignored.
     */
    override fun onDownloadRequested(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        contentLength: Long,
        mimetype: String?,
        referer: String?,
    ) {}

    override fun setupToolbar() {
        binding.toolbar.toolbarLayout.setPageTitleWithBackAction(this, getString(R.string.connected_apps), R.drawable.ic_arrow_back)
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean {
        return webResourceRequest.url.toString().isEmpty()
    }
}
