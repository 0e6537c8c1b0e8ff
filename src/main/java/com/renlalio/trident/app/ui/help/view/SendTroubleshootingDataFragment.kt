/*
 * Collects a case number and access code, checks them through the shared event-log view model on
 * every edit, and sends them as an upload request. The send button is enabled only while the view
 * model accepts both values. The fragment observes the view model's UI state and reacts by showing
 * an access-code error or navigating back. The binding is created in onCreateView and must exist
 * before onViewCreated wires the listeners, subscribes to the state and calls start.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.help.viewModel.EventLogViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.popBackStackLogged
import com.renlalio.trident.app.util.popBackStackTo
import com.freestylelibre3.app.es.R
import databinding.SendTroubleshootingDataBinding
import model.TroubleshootingUploadRequest

class SendTroubleshootingDataFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener,
    TextWatcher {
    private lateinit var binding: SendTroubleshootingDataBinding
    private val TAG = this::class.java.name

    /**
     * Scoped to the help_graph navigation graph, so other destinations in that graph share this
     * instance and its state.
     */
    private val eventLogViewModel: EventLogViewModel by navGraphViewModels(R.id.help_graph)

    /**
     * On send button clicked
     */
    private fun onSendClicked(view: View){
        val caseNumber = binding.edtCaseNumber.text.toString()
        val accessCode = binding.edtAccessCode.text.toString()
        // Text is sent as typed, without trimming; the button can only be clicked after
        // validateForm has accepted these same values.
        eventLogViewModel.sendTroubleshootingData(TroubleshootingUploadRequest(caseNumber, accessCode))
    }

    /**
     * Kept as a field so the same observer instance is registered with the view lifecycle.
     */
    private val troubleshootingDataUiObserver = Observer<EventLogViewModel.TroubleshootingDataUiState> { state ->
        handleUiState(state)
    }

    private fun handleUiState(state: EventLogViewModel.TroubleshootingDataUiState?) {
        when (state) {
            is EventLogViewModel.TroubleshootingDataUiState.ShowAccessCodeError -> binding.edtAccessCode.error = state.message
            EventLogViewModel.TroubleshootingDataUiState.NavigateBack -> navController.popBackStackLogged()
            EventLogViewModel.TroubleshootingDataUiState.NavigateToEventLog -> {
                hideKeyboard()
                // The keyboard is hidden before leaving so it does not stay open over the event
                // log screen.
                navController.popBackStackTo(R.id.eventLogFragment, true)
            }
            // Upload responses need no UI change
            is EventLogViewModel.TroubleshootingDataUiState.UploadResponse -> Unit
            else -> Unit
        }
    }

    private fun validateForm(){
        val caseNumber = binding.edtCaseNumber.text.toString()
        val accessCode = binding.edtAccessCode.text.toString()
        if(eventLogViewModel.validate(caseNumber,accessCode)){
            binding.btnSendTroubleshootingData.isEnabled = true
            // Clears any typo error shown earlier once the pair becomes valid.
            binding.edtAccessCode.error = null
        }
        else{
            binding.btnSendTroubleshootingData.isEnabled = false
            // The error is raised only when both fields hold 8 characters, so partial input is not
            // flagged. For example, case "12345678" with access "1234567" shows nothing; an eighth
            // rejected access character asks the view model to report the error, which arrives
            // here as ShowAccessCodeError.
            if(binding.edtAccessCode.text.length == 8 && binding.edtCaseNumber.text.length == 8){
                eventLogViewModel.showAccessCodeError(getString(R.string.logUploadErrorTypo))
            }
        }

    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.logUploadTitle, R.drawable.ic_arrow_back)
        binding.btnSendTroubleshootingData.setOnClickListener {
            onSendClicked(it)
        }
        // Both fields share this fragment as watcher, so an edit in either one re-validates the
        // pair.
        binding.edtCaseNumber.addTextChangedListener(this)
        binding.edtAccessCode.addTextChangedListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SendTroubleshootingDataBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    override fun onPause() {
        // Switches to pan mode when leaving; resize mode is applied again in onResume while the
        // form is visible.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        hideKeyboard()
        super.onPause()
    }

    override fun onResume() {
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        super.onResume()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //Intentional override, can be leaved blank
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        validateForm()
    }

    override fun afterTextChanged(s: Editable?) {
        //Intentional override, can be leaved blank
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUi()

        eventLogViewModel.uiState.observe(viewLifecycleOwner, troubleshootingDataUiObserver)
        // Called after observe so states emitted by start reach the observer.
        eventLogViewModel.start()
    }
}
