/*
 * Drives the sign-in screen. It inflates the layout and wires the email and password fields,
 * buttons and toolbar. It forwards credentials, forgot-password requests and back presses to a
 * LibreAccountLoginViewModel scoped to the libreview_account_graph navigation graph. The view
 * model answers through two live events, and each LoginEvent or ResetPasswordEvent is mapped in a
 * when block to a progress-bar change, a dialog or a navigation call. Email and password are
 * cached on every keystroke, so the forced retry after the change-device dialog reuses the last
 * typed values. System back presses and the toolbar arrow both run one routine that picks a
 * destination from the view model's flow stage.
 */
package com.renlalio.trident.app.ui.libreview.view.login

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.InputValidator
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountLoginViewModel
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountLoginViewModel.LoginEvent
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountLoginViewModel.ResetPasswordEvent
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.EmailResetDialog
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.navigateToDirections
import com.freestylelibre3.app.es.R
import databinding.FragmentLoginBinding
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Implements ToolbarListener so the toolbar's navigation icon reaches onNavigationClick, which
 * shares the back-press routine with the system back button.
 */
internal class LoginFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Shared by every fragment in libreview_account_graph, so state such as the flow stage and
     * last username outlives this screen. navGraphViewModels needs that graph on the back stack
     * when the property is first read.
     */
    private val libreAccountLoginViewModel: LibreAccountLoginViewModel by navGraphViewModels(R.id.libreview_account_graph)
    /**
     * Scoped to the whole nav_graph and read here only through getStartFragmentName, when choosing
     * where sign-in or back navigation ends up.
     */
    private val startupViewModel: StartupViewModel by navGraphViewModels(R.id.nav_graph)

    private val libreAccountManager: LibreAccountManager by lazy {
        Bootstrapper.getLibreAccountManager()
    }
    /**
     * Assigned in onCreateView, so any access before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentLoginBinding
    /**
     * Set either by the prefill in initializeUi or by the email TextWatcher. It is read by
     * onSignInClicked and by the forced retry in the change-device dialog.
     */
    private lateinit var email: String
    /**
     * Set only by the password TextWatcher. The watchers enable the sign-in button only when both
     * fields hold text.
     */
    private lateinit var password: String

    /**
     * Arms showChangeDeviceDialog. It is set just before that call and cleared inside it, so each
     * LoginSucceededEvent opens at most one dialog.
     */
    private var loginDialogShowing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing the fragment as lifecycle owner means the callback is active only while the
        // fragment is started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUi()

        // Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
        // Handlers therefore never touch a binding from an old view.
        libreAccountLoginViewModel.getLoginLiveEvent().observe(viewLifecycleOwner, uiLoginObserver)
        libreAccountLoginViewModel.getResetPasswordLiveEvent().observe(viewLifecycleOwner, recoverPasswordObserver)

        // Runs on every view creation after the observers are attached, so any event it raises
        // reaches uiLoginObserver.
        libreAccountLoginViewModel.navigateToRegistrationStep()

        if (LibreAccountManager.isAgreementCheckRequired()) {
            // lifecycleScope cancels the privacy-notice check if the fragment is destroyed before
            // it finishes.
            lifecycleScope.launch {
                Bootstrapper.getAgreementsManager().checkUpdatedPrivacyNotice()
            }
        }
    }

    private fun observeInputFields() {
        binding.edtEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                binding.btnLoginSignIn.isEnabled = s.isNotEmpty() && binding.edtPassword.text.toString().isNotEmpty()
                email = s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        binding.edtPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Mirrors the email watcher with the roles of the fields swapped.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                binding.btnLoginSignIn.isEnabled = s.isNotEmpty() && binding.edtEmail.text.toString().isNotEmpty()
                password = s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        binding.btnLoginSignIn.setOnClickListener { onSignInClicked(it) }
    }

    private fun onSignInClicked(view: View) {
        // An invalid address stops here. validateEmail has already shown the field error and
        // logged it, and no login request is sent.
        val validEmail = validateEmail(email)
        if (validEmail) {
            binding.edtEmail.error = null
            hideKeyboard()
            // The first attempt is not forced and asks for a sensor scan. The retry from the
            // change-device dialog reverses both flags.
            libreAccountLoginViewModel.btnLoginClick(
                CredentialForm(
                    username = email,
                    password = password,
                    isForcedLogin = false,
                    isRequiredSensorScan = true
                )
            )
        }
    }

    private fun showChangeUserDialog() {
        val message = SpannableString(getString(R.string.changeUserMessage))
        // The span covers the whole message, from 0 to its length, with no span flags.
        message.setSpan(TypefaceSpan("font/source_sans_pro_regular"), 0, message.length, 0)

        // The positive label is uppercased with the device's default locale, and the negative
        // label is left as written.
        val positiveButton = getString(R.string.yes).uppercase(Locale.getDefault())
        val dialog = AlertDialog.Builder(requireContext(), R.style.Abbott_Dialog_Alert_NoTitle)
            .setMessage(message)
            .setPositiveButton(positiveButton) { dialogInterface, i -> onChangeUserConfirmed(dialogInterface, i) }
            .setNegativeButton(getString(R.string.no)) { dialogInterface, i -> onChangeUserCancelled(dialogInterface, i) }
            .setCancelable(false)
            .create()
        dialog.show()
    }

    private fun onChangeUserConfirmed(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
        libreAccountLoginViewModel.processContinueDeletePreviousUserDataWarning()
    }

    private fun onChangeUserCancelled(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
        libreAccountLoginViewModel.resetLoginFlow()
    }

    /**
     * Marks the session as keep-signed-in, reports the login and settles the UI. Each navigating
     * branch calls it after issuing its navigation.
     */
    private fun completeLogin() {
        libreAccountLoginViewModel.setKeepSignedIn(true)
        tridentMainViewModel.wasLoggedIn()
        tridentMainViewModel.settleUiAtPostWelcome()
    }

    private fun handleUiLoginState(eventDetails: LoginEvent) {
        when (eventDetails) {
            // Shows the progress bar. It is hidden again by the error dialog, by
            // LoginSucceededEvent, by DismissedEvent and by most navigation branches.
            LoginEvent.LoginBlockedEvent -> {
                binding.progressBar.show()
            }

            is LoginEvent.LoginErrorEvent -> {
                showErrorDialog(eventDetails.errorInfo)
            }

            // The flag must be set before the call, because showChangeDeviceDialog returns at once
            // when it is false.
            LoginEvent.LoginSucceededEvent -> {
                binding.progressBar.hide()
                loginDialogShowing = true
                showChangeDeviceDialog()
            }

            LoginEvent.SignInCompletedEvent -> {
                if (libreAccountLoginViewModel.shouldDisplayVitaminCDialog()) {
                    // commit writes synchronously, so the flag is stored before onSignInComplete
                    // runs.
                    AppPreferences.AppPreferencesBuilder().build().edit().putBoolean("displayVitaminCDialog", true).commit()
                }
                libreAccountLoginViewModel.onSignInComplete(true)
                tridentMainViewModel.wasLoggedIn()
            }

            LoginEvent.NavigateBackEvent -> {
                onBackPressed()
            }

            LoginEvent.LoggedInEvent -> {
                val sharedPref = AppPreferences.AppPreferencesBuilder().build()
                // A missing key defaults to "oldUser", so a sign-in with no recorded flow type is
                // logged as an existing-account creation event. The nullable equals returns false
                // for null.
                val flowType: String? = sharedPref.getString("analyticsFlowType", "oldUser")

                if (flowType.equals("oldUser")) {
                    val analyticsManager = ServiceDirectory.INSTANCE.analyticsManager
                    val event = AnalyticsKeys.MissingLink.AccountCreation.key
                    val logEventValue = Bundle()
                    logEventValue.putString("account_creation_success", "existing")
                    analyticsManager.event(event, logEventValue)
                }

                val brazeManager = TridentMainApplication.brazeManager
                // The user id is forwarded only when the application's brazeManager is present.
                if (brazeManager != null) {
                    brazeManager.changeUser(LibreSessionStore.getUserId())
                }
                // A changed user is sent to the yes/no dialog, which decides the next step.
                // Otherwise sign-in completes here and the alarm config change event is queued.
                if (Bootstrapper.getLibreAccountManager().isUserChanged) {
                    showChangeUserDialog()
                } else {
                    libreAccountLoginViewModel.onSignInComplete(false)
                    AlarmManager.addAppEventForAlarmConfigChange()
                    tridentMainViewModel.wasLoggedIn()
                }
                // These writes run in both branches, before any dialog answer. apply is
                // asynchronous, and the flow type is reset so later sign-ins count as "oldUser".
                Bootstrapper.getSharedPreferences().edit().putString("analyticsFlowType", "oldUser")
                    .putBoolean("SENSOR_TRANSITION_SHOWN_STATE", false)
                    .putBoolean("LAST_USER_ACCOUNT_ID", true).apply()
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.LibreViewAccountRequired.key, Bundle().apply {
                    putString("exit", "sign in")
                })
            }

            LoginEvent.NavigateResearchNoticeEvent -> {
                binding.progressBar.hide()
                // The agreements graph opens on the research acceptance screen, then completeLogin
                // runs. The HIPAA, privacy and terms branches below follow the same pattern with
                // their own start screen.
                navigateToDirections(navController, LoginFragmentDirections.actionLoginFragmentToAgreementsGraph("researchAcceptanceFragment"))
                completeLogin()
            }

            LoginEvent.NavigateHipaaNoticeEvent -> {
                binding.progressBar.hide()
                navigateToDirections(navController, LoginFragmentDirections.actionLoginFragmentToAgreementsGraph("hipaaAcceptanceFragment"))
                completeLogin()
            }

            LoginEvent.ShowAgreementsFlowEvent -> {
                NavigationHelper.navigateToAgreementsGraph(navController, "createAnAccountFragment")
            }

            LoginEvent.NavigateSettingsEvent -> {
                NavigationHelper.navigateToLibreViewAccountGraph(navController, "osCompatibilityFragment")
            }

            LoginEvent.NavigateConnectedAppsEvent -> {
                NavigationHelper.navigateToUnitOfMeasurement(navController)
            }

            LoginEvent.NavigateSensorResultsEvent -> {
                // Pops libreview_account_graph inclusively, so back from sensor activation does
                // not return to login. Only the non-home branch passes these options.
                val sensorResultsNavOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.libreview_account_graph, true)
                    .build()
                val startFragmentDestination = startupViewModel.getStartFragmentName()
                // "HOME_FRAGMENT" goes straight home. Any other name is passed on as the
                // sensorActivationDestination argument.
                when (startFragmentDestination) {
                    "HOME_FRAGMENT" -> {
                        NavigationHelper.navigateToHomeWithOptions(navController)
                    }

                    else -> {
                        val sensorSetupBundle = Bundle()
                        sensorSetupBundle.putString("sensorActivationDestination", startFragmentDestination)
                        NavigationHelper.navigateToSensorActivationWithArgs(navController, sensorSetupBundle, sensorResultsNavOptions)
                    }
                }
                completeLogin()
            }

            LoginEvent.NavigateCreateNewAccountEvent -> {
                navigateToDirections(navController, LoginFragmentDirections.actionLoginFragmentToCreateNewAccountFragment())
            }

            LoginEvent.NavigateCountryConfirmationEvent -> {
                navigateToDirections(navController, LoginFragmentDirections.actionLoginFragmentToConfirmCountryFragment())
            }

            LoginEvent.NavigateHomeEvent -> {
                // Built with homeFragment popped inclusively, so the options replace an existing
                // home entry rather than stacking another.
                val options = NavOptions.Builder()
                    .setPopUpTo(R.id.homeFragment, true)
                    .build()
                NavigationHelper.navigateToHomeWithOptions(navController, options)
                binding.progressBar.hide()
                completeLogin()
            }

            LoginEvent.NavigateHomeFromLoginEvent -> {
                binding.progressBar.hide()
                navigateTo(navController, R.id.action_LoginFragment_to_HomeFragment)
                completeLogin()
            }

            LoginEvent.LandingScreenEvent -> {
                NavigationHelper.navigateToNavGraph(navController)
            }

            LoginEvent.NavigatePrivacyNoticeEvent -> {
                binding.progressBar.hide()
                NavigationHelper.navigateToAgreementsGraph(navController, "privacyNoticeAcceptanceFragment")
                completeLogin()
            }

            LoginEvent.NavigateTermsOfUseEvent -> {
                binding.progressBar.hide()
                navigateToDirections(navController, LoginFragmentDirections.actionLoginFragmentToAgreementsGraph("termsOfUseAcceptanceFragment"))
                completeLogin()
            }

            LoginEvent.DismissedEvent -> {
                // The account is marked accountless and the spinner is cleared, with no
                // navigation.
                tridentMainViewModel.isAccountless()
                binding.progressBar.hide()
            }

            else -> {
                // do nothing
            }
        }
    }

    /**
     * Validation uses the application context taken from tridentMainViewModel. An invalid result
     * sets the field error, moves focus to the field and logs an app_error event with reason
     * ns_invalid_user_name.
     */
    private fun validateEmail(email: String): Boolean {
        val isValid =
            when (val result = InputValidator.validateEmail(email, tridentMainViewModel.getApplication<TridentMainApplication>().applicationContext)) {
                is InputValidator.ValidationResult.Invalid -> {
                    binding.edtEmail.error = result.getErrorMsg()
                    binding.edtEmail.requestFocus()
                    val logEventValue = Bundle()
                    logEventValue.putString("app_error_reason", "ns_invalid_user_name")
                    ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", logEventValue)
                    false
                }

                InputValidator.ValidationResult.Valid -> {
                    binding.edtEmail.error = null
                    true
                }
            }
        return isValid
    }

    /**
     * The saved username is filled in before observeInputFields adds the watchers. That is why
     * email is assigned directly, and why this prefill alone does not change the button's enabled
     * state.
     */
    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.signIn, R.drawable.ic_arrow_back)

        if (libreAccountLoginViewModel.getLastUsername().isNotEmpty()) {
            email = libreAccountLoginViewModel.getLastUsername()
            binding.edtEmail.setText(email)
            // Places the cursor after the prefilled address.
            binding.edtEmail.setSelection(email.length)
        }

        setupCreateAccountButton()
        setupForgotPasswordButton()

        observeInputFields()

        // Marks the session accountless only when remember-me is set and the account creation flow
        // is active.
        if (libreAccountLoginViewModel.isRememberMeSet()) {
            if (libreAccountLoginViewModel.isAccountCreationFlow()) {
                tridentMainViewModel.isAccountless()
            }
        }
    }

    /**
     * Outside account creation, back goes to the landing graph. Inside it, the stage decides: the
     * connected-apps stage goes to agreements, the settings stage goes to create-account
     * agreements, and otherwise it goes to sensor results or home. Each branch first updates the
     * view model's stage, then navigates.
     */
    private fun processBackPressed() {
        if (libreAccountLoginViewModel.isAccountCreationFlow()) {
            if (libreAccountLoginViewModel.isConnectedAppsStage()) {
                libreAccountLoginViewModel.navigateToAgreementsForCreate()
                // Pops the whole nav_graph inclusively, so the agreements graph starts from an
                // empty back stack.
                val agreementsNavOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.nav_graph, true)
                    .build()
                val guideBundle = Bundle()
                guideBundle.putString("agreementsGraphDestination", "createAnAccountFragment")
                navigateTo(navController, R.id.action_Global_To_AgreementsGraph, guideBundle, agreementsNavOptions)
            } else {
                if (libreAccountLoginViewModel.isSettingsStage()) {
                    libreAccountLoginViewModel.navigateToCreateAccount()
                    NavigationHelper.navigateToAgreementsGraph(navController, "createAnAccountFragment")
                } else {
                    libreAccountLoginViewModel.navigateToSensorResults()
                    // Clears agreements_graph for the sensor activation route. The home route does
                    // not use these options.
                    val sensorResultsNavOptions = NavOptions.Builder()
                        .setPopUpTo(R.id.agreements_graph, true)
                        .build()
                    val startFragmentDestination = startupViewModel.getStartFragmentName()
                    when (startFragmentDestination) {
                        "HOME_FRAGMENT" -> {
                            NavigationHelper.navigateToHomeWithOptions(navController)
                        }

                        else -> {
                            val sensorSetupBundle = Bundle()
                            sensorSetupBundle.putString("sensorActivationDestination", startFragmentDestination)
                            NavigationHelper.navigateToSensorActivationWithArgs(navController, sensorSetupBundle, sensorResultsNavOptions)
                        }
                    }
                }
            }
        } else {
            libreAccountLoginViewModel.navigateToLanding()
            NavigationHelper.navigateToNavGraph(navController)
        }
    }

    /**
     * Returns at once unless armed, then disarms, so a repeated call cannot stack dialogs.
     */
    private fun showChangeDeviceDialog() {
        if (!loginDialogShowing) {
            return
        }
        loginDialogShowing = false

        DialogUtils.showDialog(requireContext()) {
            setCancelable(false)
            setMessage(getString(R.string.changeDeviceMessage))
            // Cancelling only clears the spinner. No further login request is made and the user
            // stays on this screen.
            setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                binding.progressBar.hide()
                dialog.dismiss()
            }
            setPositiveButton(getString(R.string.ok)) { dialog, which ->
                dialog.dismiss()
                // Retries with the cached email and password, forcing the login and skipping the
                // sensor scan. It runs in lifecycleScope, so the call is dropped if the fragment
                // is destroyed.
                lifecycleScope.launch {
                    libreAccountLoginViewModel.btnLoginClick(
                        CredentialForm(
                            username = email,
                            password = password,
                            isForcedLogin = true,
                            isRequiredSensorScan = false
                        )
                    )
                }
            }
        }
    }

    private fun showErrorDialog(errorInfo: String) {
        // Hides the spinner before the message appears, so an error always leaves the screen idle.
        binding.progressBar.hide()
        DialogUtils.showDialog(requireContext()) {
            setMessage(errorInfo)
            setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }
        }
    }

    /**
     * Property initializers run when the fragment is constructed, so both observers exist before
     * onViewCreated registers them.
     */
    private val uiLoginObserver = Observer<LoginEvent> {
        handleUiLoginState(it)
    }

    private fun handleRecoverPasswordState(it: ResetPasswordEvent) {
        when (it) {
            // The spinner shown here is hidden by either of the two following branches.
            ResetPasswordEvent.PasswordRecoverSentEvent -> {
                binding.progressBar.show()
            }

            is ResetPasswordEvent.PasswordRecoverErrorEvent -> {
                showErrorDialog(it.errorInfo)
            }

            is ResetPasswordEvent.PasswordRecoverFailedEvent -> {
                binding.progressBar.hide()
                DialogUtils.showDialog(requireContext()) {
                    setMessage(getString(R.string.passwordResetSent))
                    setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    private val recoverPasswordObserver = Observer<ResetPasswordEvent> {
        handleRecoverPasswordState(it)
    }

    private fun setupCreateAccountButton() {
        binding.btnLoginCreateAccount.setOnClickListener { onCreateAccountClicked(it) }
    }

    private fun onCreateAccountClicked(view: View) {
        libreAccountLoginViewModel.onContinueAccountSetup()
    }

    private fun setupForgotPasswordButton() {
        binding.btnForgotPassword.setOnClickListener { onForgotPasswordClicked(it) }
    }

    private fun onForgotPasswordClicked(view: View) {
        // The dialog opens with an empty email. Its callback hides the keyboard and then asks the
        // view model to send the reset to the entered address.
        EmailResetDialog.showEmailDialog(requireContext(), "") { recoverEmail ->
            hideKeyboard()
            libreAccountLoginViewModel.forgotPasswordClick(recoverEmail)
        }
    }

    /**
     * The toolbar back arrow follows the same routing as the system back button.
     */
    override fun onNavigationClick() {
        processBackPressed()
    }
}
