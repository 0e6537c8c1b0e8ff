/*
 * Guards the connected apps screen with the parent account password. Each edit to the text enables
 * or disables the submit button through TextChecks. On submit, the password is trimmed, checked by
 * InputValidator and sent to the shared ConnectedAppsViewModel. The view model replies through
 * ParentPasswordUiState LiveData, which handleUiState turns into spinner changes, an error dialog,
 * a back-stack pop or navigation onward. System back and the toolbar arrow skip that flow and go
 * through NavigationHelper instead.
 */
package com.renlalio.trident.app.ui.connectedapps.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.ui.common.InputValidator
import com.renlalio.trident.app.ui.connectedapps.viewModel.ConnectedAppsViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.EmailResetDialog
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.popBackStackLogged
import com.renlalio.trident.app.util.popBackStackTo
import com.freestylelibre3.app.es.R
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import io.reactivex.disposables.Disposable
import databinding.ParentPasswordBinding
import rx.ObservableLogic as ValidationObservables
import com.jakewharton.rxbinding2.widget.RxTextView as TextViewEvents
import textchecks.TextChecks

class ParentPasswordFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    /**
     * Scoped to the nav_graph back-stack entry, so fragments in that graph share one instance and
     * its UI state outlives this screen.
     */
    private val connectedAppsViewModel: ConnectedAppsViewModel by navGraphViewModels(R.id.nav_graph)
    private lateinit var binding: ParentPasswordBinding
    /**
     * Kept so onDestroy can end the text-change subscription if the view binding has not already
     * ended it.
     */
    private var passwordDisposable: Disposable? = null

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.connected_apps, R.drawable.ic_arrow_back)

        setupForgotPassword()
        setupSubmitButton()
        observePasswordInput()
    }

    /**
     * Sends a login_attempt analytics event; isSuccessful is passed as text such as "TRUE", and
     * errorCode may be null.
     */
    private fun logLoginAttempt(isSuccessful: String, errorCode: String?){
        // A code of "-1" is reported as "402"; any other value, null included, passes through
        // unchanged.
        val errorCode = if (errorCode == "-1") "402" else errorCode
        val bundle = Bundle().apply {
            putString("module", "authentication")
            putString("action", "signin")
            putString("isSuccessful", isSuccessful)
            putString("errorCode", errorCode)
        }
        ServiceDirectory.INSTANCE.analyticsManager.event("login_attempt", bundle)
    }

    private val parentPasswordUiObserver = Observer<ConnectedAppsViewModel.ParentPasswordUiState> { handleUiState(it) }

    private fun clearPassword() {
        binding.password.setText(null)
    }

    /**
     * Error hides the spinner, clears the field and shows state.msg in a dialog whose OK button
     * only dismisses it. Idle leaves this screen by popping the back stack. Success logs the
     * attempt and opens connectedAppsFragment with parentPasswordValidated set to true.
     */
    private fun handleUiState(state: ConnectedAppsViewModel.ParentPasswordUiState) {
        when (state) {
            ConnectedAppsViewModel.ParentPasswordUiState.Loading -> binding.loadingProgressBar.show()
            ConnectedAppsViewModel.ParentPasswordUiState.Hidden -> binding.loadingProgressBar.show()
            is ConnectedAppsViewModel.ParentPasswordUiState.Error -> {
                binding.loadingProgressBar.hide()
                clearPassword()
                DialogUtils.showDialog(requireContext()){
                    setMessage(state.msg)
                    setPositiveButton(getString(R.string.ok)){d,_ -> d.dismiss()}
                }
            }
            ConnectedAppsViewModel.ParentPasswordUiState.Idle -> {
                binding.loadingProgressBar.hide()
                popBackStackLogged(navController)
            }
            ConnectedAppsViewModel.ParentPasswordUiState.Success -> {
                logLoginAttempt("TRUE", null)
                binding.loadingProgressBar.hide()
                val bundle = Bundle().apply {
                    putBoolean("parentPasswordValidated", true)
                }
                navController.navigateTo(R.id.connectedAppsFragment, bundle)
            }
        }
    }

    private fun setupForgotPassword() {
        binding.forgotPassword.setOnClickListener(::onForgotPasswordClick)
    }

    /**
     * The dialog receives the linked account's email, and the value its callback gets is passed to
     * parentForgotPassword after the keyboard is hidden.
     */
    private fun onForgotPasswordClick(view: View) {
        EmailResetDialog.showEmailDialog(requireContext(), connectedAppsViewModel.getLibreAccount()?.email!!) {
            hideKeyboard()
            connectedAppsViewModel.parentForgotPassword(it)
        }
    }

    /**
     * Both the system back callback and the last toolbar fallback end here, in
     * NavigationHelper.navigateToNavGraph.
     */
    private fun processBackPressed(){
        NavigationHelper.navigateToNavGraph(navController)
    }

    private fun setupSubmitButton() {
        binding.submitBtn.setOnClickListener(::onSubmitClick)
    }

    /**
     * Spaces at both ends are trimmed before validation, so "  abc  " is checked and sent as
     * "abc". An invalid password returns here and never reaches the view model.
     */
    private fun onSubmitClick(view: View) {
        val password = binding.password.text.toString().trim()

        if (!validatePassword(password)) {
            return
        }

        hideKeyboard()

        connectedAppsViewModel.validateParentPassword(password)
    }

    /**
     * Sets or clears the inline error, so an old message goes away once the input is valid.
     */
    private fun validatePassword(password: String): Boolean = when (val result = InputValidator.validatePassword(password, tridentMainViewModel.getApplication<android.app.Application>().baseContext)) {
        is InputValidator.ValidationResult.Invalid -> {
            binding.password.error = result.getErrorMsg()
            false
        }
        InputValidator.ValidationResult.Valid -> {
            binding.password.error = null
            true
        }
    }

    private fun observePasswordInput() {
        // The submit button's enabled state follows TextChecks on every text change. The
        // subscription is bound to the button view, so it ends when that view is detached.
        passwordDisposable = ValidationObservables.allTrue(
                TextViewEvents.textChanges(binding.password)
                        .map { TextChecks.isInputValid(it) })
                .compose(RxLifecycleAndroid.bindView<Boolean>(binding.submitBtn))
                .subscribe(binding.submitBtn::setEnabled)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so it overrides back handling only
        // while the fragment is started and is removed on destroy.
        requireActivity().onBackPressedDispatcher.addCallback(this){
            processBackPressed()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ParentPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // Disposes only if a subscription exists and is still live.
        passwordDisposable?.run { takeIf { !isDisposed }?.dispose() }

        super.onDestroy()
    }

    /**
     * With an active sensor, only home is tried, then the NavigationHelper fallback. Without one,
     * apply, warm-up, scan and home are tried in that order. The stack is popped back to the first
     * one tryNavigate accepts, keeping that entry, and the rest are skipped.
     */
    override fun onNavigationClick() {
        if (SensorEntityManager.getActiveSensor() != null) {
            if (NavigationHelper.tryNavigate(navController, R.id.homeFragment)){
                navController.popBackStackTo(R.id.homeFragment, false)
            }else{
                processBackPressed()
            }
            return
        }

        if (NavigationHelper.tryNavigate(navController, R.id.newSensorApplyFragment)){
            navController.popBackStackTo(R.id.newSensorApplyFragment, false)
            return
        }
        if (NavigationHelper.tryNavigate(navController, R.id.newSensorWarmUpFragment)) {
            navController.popBackStackTo(R.id.newSensorWarmUpFragment, false)
            return
        }
        if (NavigationHelper.tryNavigate(navController, R.id.newSensorScanFragment)) {
            navController.popBackStackTo(R.id.newSensorScanFragment, false)
            return
        }
        if (NavigationHelper.tryNavigate(navController, R.id.homeFragment)){
            navController.popBackStackTo(R.id.homeFragment, false)
            return
        }

        processBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()

        // Bound to viewLifecycleOwner, so observing stops with the view. A state already held by
        // the LiveData is handled again when a new view starts observing.
        connectedAppsViewModel.getParentPasswordUiLiveData().observe(viewLifecycleOwner, parentPasswordUiObserver)
    }
}
