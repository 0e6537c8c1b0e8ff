/*
 * Shows the account options screen, which offers sign-out and account deletion and passes each
 * choice to the navigation controller. The binding is inflated in onCreateView and used once
 * onViewCreated calls initializeUi. initializeUi sets up the toolbar, decides sign-out visibility
 * from the account manager and attaches the click listeners. The toolbar's back arrow reports to
 * this fragment as its ToolbarListener, and the fragment then steps back.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateToDirections
import com.freestylelibre3.app.es.R
import databinding.FragmentAccountOptionsBinding

class AccountOptionsFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Assigned in onCreateView; reading it before then throws, because it is lateinit.
     */
    private lateinit var binding: FragmentAccountOptionsBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAccountOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUi()
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    private fun onSignOutClick(view: View) {
        navController.navigateToDirections(AccountOptionsDirections.toSignOut())
    }

    private fun onDeleteAccountClick(view: View) {
        navController.navigateToDirections(AccountOptionsDirections.toDeleteAccount())
    }

    /**
     * Checked only when initializeUi runs, so the sign-out row reflects the state at view creation
     * and is not refreshed if sign-in changes while the screen is open.
     */
    private fun isSignedIn(): Boolean = Bootstrapper.libreAccountManager.isSignedIn()

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.accountOptionsTitle, R.drawable.ic_arrow_back)

        // Sign out is only offered while an account is signed in
        if(isSignedIn()) {
            binding.txtSignOut.visibility = View.VISIBLE
            binding.signOutDivider.visibility = View.VISIBLE
        } else {
            binding.txtSignOut.visibility = View.GONE
            binding.signOutDivider.visibility = View.GONE
        }

        binding.txtSignOut.setOnClickListener { onSignOutClick(it) }
        binding.txtDeleteAccount.setOnClickListener { onDeleteAccountClick(it) }
    }

}
