/*
 * Asks the user to opt in before troubleshooting data is sent. onViewCreated first sets up the
 * toolbar and the three buttons. It then observes the view model's uiState and asks it to load the
 * opt-in status. The privacy-notice and accept buttons only notify the view model. The view model
 * answers through uiState, and the observer turns each state into a navigation action. The decline
 * button and the toolbar back arrow both call onBackPressed.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.help.viewModel.EventLogViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import databinding.FragmentSendTroubleshootingDataOptInBinding

class SendTroubleShootingDataOptInFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: FragmentSendTroubleshootingDataOptInBinding
    /**
     * Scoped to the help_graph navigation graph, so every fragment in that graph shares one
     * instance and its uiState.
     */
    private val eventLogViewModel by navGraphViewModels<EventLogViewModel>(R.id.help_graph)

    /**
     * Kept as a field so the observer passed to observe is a single, stable instance.
     */
    private val troubleshootingOptinUiObserver = Observer<EventLogViewModel.TroubleshootingOptInUiState> {
        handleOptInUiState(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSendTroubleshootingDataOptInBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed. Registering
        // before loadOptInStatus means the observer is already in place for any state that call
        // produces.
        eventLogViewModel.uiState.observe(viewLifecycleOwner, troubleshootingOptinUiObserver)
        eventLogViewModel.loadOptInStatus()
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.logUploadTitle,
            R.drawable.ic_arrow_back
        )
        setupPrivacyNoticeButton()
        setupDeclineButton()
        setupAcceptButton()
    }

    private fun setupPrivacyNoticeButton() {
        binding.btnViewPrivacyNotice.setOnClickListener { button ->
            onPrivacyNoticeClicked(button)
        }
    }

    private fun onPrivacyNoticeClicked(button: View) {
        // No navigation happens here. The move to the privacy notice only follows when the view
        // model emits ShowPrivacyNotice.
        eventLogViewModel.showPrivacyNotice()
    }

    private fun setupDeclineButton() {
        binding.btnDecline.setOnClickListener { button ->
            onDeclineClicked(button)
        }
    }

    private fun onDeclineClicked(button: View) {
        onBackPressed()
    }

    private fun setupAcceptButton() {
        binding.btnAccept.setOnClickListener { button ->
            onAcceptClicked(button)
        }
    }

    private fun onAcceptClicked(button: View) {
        // Accepting goes through the view model. Navigation to the send screen only follows when
        // SendTroubleshootingData is emitted.
        eventLogViewModel.acceptOptIn()
    }

    private fun handleOptInUiState(uiState: EventLogViewModel.TroubleshootingOptInUiState) {
        when (uiState) {
            // Passes an anchorString argument along with the privacy-notice navigation.
            EventLogViewModel.TroubleshootingOptInUiState.ShowPrivacyNotice -> navController.navigateTo(
                R.id.dataOPTInFragment_To_PrivacyNoticeFragment,
                bundleOf("anchorString" to "#+Diagnostic_Data_Use")
            )
            EventLogViewModel.TroubleshootingOptInUiState.SendTroubleshootingData -> navController.navigateTo(
                R.id.dataOPTInFragment_To_SendTroubleshootingDataFragment
            )
        }
    }

    override fun onNavigationClick() {
        onBackPressed()
    }
}
