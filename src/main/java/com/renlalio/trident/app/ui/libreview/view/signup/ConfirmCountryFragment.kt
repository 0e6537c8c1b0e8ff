/*
 * Confirms the user's country during account signup and navigates based on the result. The view
 * model is shared across the account navigation graph. On view creation it wires the buttons,
 * observes ConfirmCountryState, and then asks the view model to process the confirmation. Each
 * state either fills in the country field or navigates away. Back press and toolbar navigation
 * both defer to the view model's sign-in routing instead of popping the back stack here.
 */
package com.renlalio.trident.app.ui.libreview.view.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountSignupViewModel
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountSignupViewModel.ConfirmCountryState
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.navigateToDirections
import com.renlalio.trident.app.util.popBackStackTo
import com.freestylelibre3.app.es.R
import databinding.ConfirmCountryBinding

class ConfirmCountryFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Assigned in onCreateView; touching it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ConfirmCountryBinding
    /**
     * Scoped to the back stack entry of libreview_account_graph, so every fragment in that graph
     * that uses the same scope gets this same instance and its state.
     */
    private val viewModel by navGraphViewModels<LibreAccountSignupViewModel>(R.id.libreview_account_graph)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ConfirmCountryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // The observer is attached before processCountryConfirmation runs, so the state it
        // produces reaches libreViewUiEventObserver.
        viewModel.observeConfirmCountryEvent().observe(viewLifecycleOwner, libreViewUiEventObserver)
        viewModel.processCountryConfirmation()
    }

    override fun onResume() {
        super.onResume()
        // The stored settings country is used only when the field is empty, so a value set by
        // CountryDisplay or entered earlier is not overwritten on resume.
        if (binding.edtCountryName.text.isNullOrEmpty()) {
            binding.edtCountryName.setText(SettingsManager.getCountry())
        }
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.getStartedNow, R.drawable.ic_arrow_start_black)

        binding.learnMoreBtn.setOnClickListener {
            viewModel.navigateToCompatibleSensor()
        }

        binding.btnConfirmCountry.setOnClickListener {
            viewModel.onConfirmCountryClick()
        }
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    private fun processBackPressed() {
        // Back navigation is decided by the view model, which answers through the observed state
        // rather than through a direct pop here.
        viewModel.handleSignInRouting()
    }

    override fun onActionClick() {
        // The explicit qualifier calls the ToolbarListener default implementation.
        super<AppToolbar.ToolbarListener>.onActionClick()
    }
    
    private val libreViewUiEventObserver = Observer<ConfirmCountryState> {
        when (it) {
            ConfirmCountryState.AlreadySignedIn -> {
                NavigationHelper.navigateToNavGraph(navController)
            }
            ConfirmCountryState.CountryConfirmed -> {
                // Popping up to the signup graph, inclusively, removes the whole graph from the
                // back stack, so back from the agreements flow cannot return to this screen.
                val options = NavOptions.Builder()
                    .setPopUpTo(R.id.libreview_account_graph, true)
                    .build()
                navigateTo(navController,R.id.action_Global_To_AgreementsGraph,  Bundle().apply {
                    // The receiving graph reads its target screen from this exact key and value,
                    // so both strings must match what it expects.
                    putString("agreementsGraphDestination", "termsOfUseAcceptanceFragment")
                },
                    options)
            }
            ConfirmCountryState.CountryPending -> {
                NavigationHelper.navigateToLibreViewAccountGraph(navController, "osCompatibilityFragment")
            }
            ConfirmCountryState.CountryDeclined -> {
                // Inclusive pop removes the signup graph itself as well, leaving the user on
                // whatever was below it.
                popBackStackTo(navController, R.id.libreview_account_graph, true)
            }
            ConfirmCountryState.SignInRequired -> {
                NavigationHelper.navigateToLibreViewAccountGraph(navController, "LOGIN_FRAGMENT")
            }
            is ConfirmCountryState.CountryDisplay -> {
                // This replaces any text already in the field, including the settings value that
                // onResume may have filled in.
                binding.edtCountryName.setText(it.country)
            }
            ConfirmCountryState.CompatibleSensor -> {
                navigateToDirections(navController,ConfirmCountryDirections.compatibleSensorAction())
            }
        }
    }
}
