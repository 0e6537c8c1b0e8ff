package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.frameworks.ui.fragments.WebViewFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.util.popBackStackLogged
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.launch

class TermsOfUseFragment : WebViewFragment() {
    override fun setupToolbar() {
        binding.toolbar.toolbarLayout.setup(this, R.string.termsOfUseTitle, R.drawable.ic_arrow_back)
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadTermsOfUse()
    }

    /**
     * Gets the path of the cached terms of use file and loads it into the web view,
     * showing the progress bar meanwhile
     */
    private fun loadTermsOfUse() {
        // The coroutine is cancelled if the fragment is destroyed first, and the progress bar
        // stays shown until the cached path is returned.
        lifecycleScope.launch {
            binding.loadingProgressBar.show()
            // gets Agreement content-cache
            val formattedTermsOfUse = agreementSource.getCachedTermsOfUsePath()
            // done loading agreements

            binding.loadingProgressBar.hide()
            binding.abbottWebView.loadUrl("file:///$formattedTermsOfUse")
        }
    }

    /**
     * [AgreementsManager] which is the data source for cached Agreements content
     */
    private val agreementSource: AgreementsManager
        get() = Bootstrapper.getAgreementsManager()

    private fun processBackPressed() {
        navController.popBackStackLogged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as owner, so the callback is removed when the fragment is
        // destroyed; system back and toolbar back both take the same path.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }
}
