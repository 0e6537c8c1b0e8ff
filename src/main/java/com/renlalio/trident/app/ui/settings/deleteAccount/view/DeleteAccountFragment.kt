/*
 * Asks the user to confirm account deletion. Yes moves on to the password step through
 * DeletePasswordDirections, while No and the toolbar back arrow both step back. The binding is
 * inflated in onCreateView and wired in initializeUi once onViewCreated runs.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateToDirections
import com.freestylelibre3.app.es.R
import databinding.FragmentDeleteAccountBinding

class DeleteAccountFragment:  AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: FragmentDeleteAccountBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDeleteAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUi()
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    /**
     * Nothing is deleted here; confirming only navigates onward to the password step.
     */
    private fun onConfirmDeleteClick(view: View) {
        navController.navigateToDirections(DeletePasswordDirections.toDeletePassword())
    }

    /**
     * Cancelling does the same as the toolbar back arrow and returns to the previous screen.
     */
    private fun onCancelClick(view: View) {
        onBackPressed()
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.deleteAccountTitle, R.drawable.ic_arrow_back)

        binding.btnDeleteAccountYes.setOnClickListener { onConfirmDeleteClick(it) }
        binding.btnDeleteAccountNo.setOnClickListener { onCancelClick(it) }
    }
}
