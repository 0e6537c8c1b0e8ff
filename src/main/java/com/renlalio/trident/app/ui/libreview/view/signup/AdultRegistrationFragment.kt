package com.renlalio.trident.app.ui.libreview.view.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import androidx.navigation.navOptions
import com.freestylelibre3.app.es.R
import com.jakewharton.rxbinding2.widget.RxRadioGroup
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.common.InputValidator
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.data.form.AdultRegistrationForm
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountSignupViewModel
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountSignupViewModel.AdultRegistrationState
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.popBackStackLogged
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import databinding.FragmentAdultRegistrationBinding
import io.reactivex.disposables.Disposable
import rx.ObservableLogic
import textchecks.TextChecks
import java.util.Locale

/**
 * The adult's step of sign-up, after name and date of birth: email, password (twice) and the contact
 * choice. The view model registers the account with the details of both steps and signs it in; the
 * states it sends back lead on like the guardian's step ([MinorRegistrationFragment]).
 */
class AdultRegistrationFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: FragmentAdultRegistrationBinding
    private val libreAccountSignupViewModel: LibreAccountSignupViewModel by navGraphViewModels(R.id.libreview_account_graph)
    private val startupViewModel: StartupViewModel by navGraphViewModels(R.id.nav_graph)
    private var detailsDisposable: Disposable? = null
    private var isHipaaEnable = false

    private val adultRegistrationObserver = Observer<Event<AdultRegistrationState>> { event ->
        when (val state = event.getContentIfNotHandled()) {
            AdultRegistrationState.AdultLoading -> binding.progressBar.show()
            is AdultRegistrationState.AdultError -> {
                binding.progressBar.hide()
                DialogUtils.showDialog(requireContext()) {
                    setMessage(state.errorInfo)
                    setCancelable(false)
                    setNegativeButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                }
            }
            AdultRegistrationState.AdultSuccess -> {
                if (Bootstrapper.libreAccountManager.isUserChanged) {
                    showChangeUserDialog()
                } else {
                    completeRegistration()
                }
                TridentMainApplication.brazeManager?.changeUser(LibreSessionStore.getUserId())
                Bootstrapper.sharedPreferences.edit().putBoolean("LAST_USER_ACCOUNT_ID", true).apply()
            }
            AdultRegistrationState.AdultClosed -> completeRegistration()
            AdultRegistrationState.AdultSensorResults -> {
                val startFragment = startupViewModel.getStartFragmentName()
                if (startFragment == "HOME_FRAGMENT") {
                    navigateTo(navController, R.id.action_global_homeFragment, null, leaveAccountGraph())
                } else {
                    navigateTo(navController, R.id.action_global_sensor_activation,
                        Bundle().apply { putString("sensorActivationDestination", startFragment) }, leaveAccountGraph())
                }
            }
            AdultRegistrationState.AdultTutorial -> NavigationHelper.navigateToUnitOfMeasurement(navController)
            AdultRegistrationState.AdultDismissed -> popBackStackLogged(navController)
            AdultRegistrationState.AdultStartRequested ->
                NavigationHelper.navigateToAgreementsGraph(navController, "phoneWarningsNoticeAcceptanceFragment")
            AdultRegistrationState.AdultReset -> binding.progressBar.hide()
            null -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            libreAccountSignupViewModel.emitAdultRegistrationDismissed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAdultRegistrationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.toolbarLayout.setup(this, R.string.adultRegistrationTitle, R.drawable.ic_arrow_back)
        // The contact question is not asked where the HIPAA notice is in force.
        isHipaaEnable = AgreementsManager.isHipaaEnabled()
        detailsDisposable = ObservableLogic.allTrue(
            RxTextView.textChanges(binding.edtEmail).map { TextChecks.isInputValid(it) },
            RxTextView.textChanges(binding.edtPassword).map { TextChecks.isInputValid(it) },
            RxTextView.textChanges(binding.edtConfirmPassword).map { TextChecks.isInputValid(it) },
            RxRadioGroup.checkedChanges(binding.accountContactOptIn).map { isHipaaEnable || it != -1 })
            .compose(RxLifecycleAndroid.bindView(binding.btnCreateAccount))
            .subscribe(binding.btnCreateAccount::setEnabled)
        binding.radioGroupLayout.visibility = if (isHipaaEnable) View.INVISIBLE else View.VISIBLE
        binding.btnCreateAccount.setOnClickListener { onCreateAccountClicked() }

        libreAccountSignupViewModel.observeAdultRegistrationEvent().observe(viewLifecycleOwner, adultRegistrationObserver)
        libreAccountSignupViewModel.navigateToAdultRegistration()
    }

    override fun onDestroy() {
        detailsDisposable?.let { if (!it.isDisposed) it.dispose() }
        super.onDestroy()
    }

    override fun onNavigationClick() {
        libreAccountSignupViewModel.emitAdultRegistrationDismissed()
    }

    /** Email first, then password, then the repeat: the first that fails shows its error and stops. */
    private fun onCreateAccountClicked() {
        val email = binding.edtEmail.text.toString()
        val password = binding.edtPassword.text.toString()
        val context = tridentMainViewModel.getApplication<TridentMainApplication>().baseContext
        val emailResult = InputValidator.validateEmail(email, context)
        binding.edtEmail.error = (emailResult as? InputValidator.ValidationResult.Invalid)?.getErrorMsg()
        if (emailResult is InputValidator.ValidationResult.Invalid) return
        val passwordResult = InputValidator.validatePassword(password, context)
        binding.edtPassword.error = (passwordResult as? InputValidator.ValidationResult.Invalid)?.getErrorMsg()
        if (passwordResult is InputValidator.ValidationResult.Invalid) return
        if (password != binding.edtConfirmPassword.text.toString()) {
            binding.edtConfirmPassword.error = getString(R.string.passwordMismatchErrorMessage)
            return
        }
        binding.edtConfirmPassword.error = null
        hideKeyboard()
        val optedIn = binding.accountContactOptIn.checkedRadioButtonId == R.id.yes
        libreAccountSignupViewModel.registerAdultAccount(AdultRegistrationForm(email, password, optedIn))
    }

    private fun completeRegistration() {
        LibreViewManager.updateUploadRecordsLimit()
        binding.progressBar.hide()
        libreAccountSignupViewModel.setRegistrationFlag(true)
        libreAccountSignupViewModel.processNextDestination(true)
        AlarmManager.addAppEventForAlarmConfigChange()
        tridentMainViewModel.wasLoggedIn()
        tridentMainViewModel.settleUiAtPostWelcome()
    }

    private fun leaveAccountGraph() = navOptions { popUpTo(R.id.libreview_account_graph) { inclusive = true } }

    /** Another account's data is on the phone: "yes" wipes it, "no" keeps it and leaves sign-up. */
    private fun showChangeUserDialog() {
        AlertDialog.Builder(requireContext(), R.style.Abbott_Dialog_Alert_NoTitle)
            .setMessage(getString(R.string.changeUserMessage))
            .setPositiveButton(getString(R.string.yes).uppercase(Locale.getDefault())) { dialog, _ ->
                dialog?.cancel()
                libreAccountSignupViewModel.processDeletePreviousUserData()
            }
            .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                dialog?.cancel()
                libreAccountSignupViewModel.resetRegistrationEvents()
                if (startupViewModel.getStartFragmentName() == "HOME_FRAGMENT") {
                    NavigationHelper.navigateToHomeWithOptions(navController)
                } else {
                    NavigationHelper.navigateToSensorActivationWithArgs(navController,
                        Bundle().apply { putString("newSensorApplyFragment", startupViewModel.getStartFragmentName()) }, leaveAccountGraph())
                }
            }
            .setCancelable(false).create().show()
    }
}
