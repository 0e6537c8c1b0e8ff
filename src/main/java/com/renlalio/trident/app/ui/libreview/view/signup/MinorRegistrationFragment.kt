/*
 * Runs the screen where a guardian enters their name, email and a password to create an account
 * for a minor. Changes to the text fields and radio buttons feed an Rx stream that switches the
 * create button on and off. A click runs stricter checks in a fixed order and then hands a
 * ChildRegistrationForm to the shared signup view model. The view model answers with one-shot
 * Event states, observed from onViewCreated, and the fragment reacts by showing progress or
 * dialogs or by navigating. Back press and toolbar navigation both emit a reset through the view
 * model instead of popping the screen directly.
 */
package com.renlalio.trident.app.ui.libreview.view.signup

import android.os.Bundle
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import androidx.navigation.navOptions
import com.renlalio.trident.app.TridentMainApplication
import databinding.FragmentMinorRegistrationBinding
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.common.InputValidator
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.data.form.ChildRegistrationForm
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountSignupViewModel
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountSignupViewModel.MinorRegistrationState
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.popBackStackLogged
import com.freestylelibre3.app.es.R
import com.jakewharton.rxbinding2.widget.RxRadioGroup
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import textchecks.TextChecks
import rx.ObservableLogic
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.Locale

class MinorRegistrationFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    //region Fields & Properties
    private lateinit var binding: FragmentMinorRegistrationBinding
    /**
     * Scoped to libreview_account_graph, so other fragments in that graph share this instance, and
     * it lives as long as the graph stays on the back stack.
     */
    private val libreAccountSignupViewModel: LibreAccountSignupViewModel by navGraphViewModels(R.id.libreview_account_graph)
    /**
     * Scoped to the main nav graph and read here only for the start fragment name.
     */
    private val startupViewModel: StartupViewModel by navGraphViewModels(R.id.nav_graph)
    /**
     * Holds the button-enabling subscription made in initializeUi, which onDestroy disposes.
     */
    private var minorDetailsDisposable: Disposable? = null
    /**
     * Must be set before createFormValidityObservable runs, because its radio-group lambda reads
     * this flag.
     */
    private var isHipaaEnable = false
    //endregion

    //region LifeCycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing the fragment as lifecycle owner keeps this callback active only while the
        // fragment is started; it replaces the default back behaviour with a view model reset.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMinorRegistrationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // Observing with viewLifecycleOwner means states are only delivered while this view
        // exists.
        libreAccountSignupViewModel.observeMinorRegistrationEvent().observe(viewLifecycleOwner, childRegistrationObserver)
        libreAccountSignupViewModel.navigateToChildRegistration()
    }

    override fun onDestroy() {
        // bindView already ends the stream when the button detaches, so this guards against
        // disposing twice and covers a view that was never attached.
        minorDetailsDisposable?.let { if (!it.isDisposed) it.dispose() }
        super.onDestroy()
    }

    //endregion


    //region UI Initialization methods

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.minorRegistrationTitle, R.drawable.ic_arrow_back)
        isHipaaEnable = AgreementsManager.isHipaaEnabled()
        val enableRegisterObservable = createFormValidityObservable()
        // Each emitted boolean goes straight to setEnabled; bindView completes the stream once the
        // button leaves the window.
        minorDetailsDisposable =
            enableRegisterObservable.compose(RxLifecycleAndroid.bindView(binding.btnCreateAccount))
                .subscribe(binding.btnCreateAccount::setEnabled)
        // INVISIBLE rather than GONE keeps the group's layout space when it is hidden.
        binding.radioGroupLayout.visibility = if (isHipaaEnable) View.INVISIBLE else View.VISIBLE

        setupClickListeners()
    }


    private fun processBackPressed() {
        // Nothing is popped here; the view model's MinorReset state reaches
        // onChildRegistrationChanged, which hides the progress bar.
        libreAccountSignupViewModel.emitMinorRegistrationReset()
    }

    private val childRegistrationObserver = Observer<Event<MinorRegistrationState>> {
        onChildRegistrationChanged(it)
    }

    private fun onChildRegistrationChanged(registrationStateEvent: Event<MinorRegistrationState>) {
        // getContentIfNotHandled yields the state only the first time, so a redelivered Event
        // after the view is recreated does not repeat dialogs or navigation.
        registrationStateEvent.getContentIfNotHandled()?.let { state ->

            when (state) {
                is MinorRegistrationState.MinorClosed -> {
                    completeRegistration()
                }
                is MinorRegistrationState.MinorLoading -> {
                    binding.progressBar.show()
                }
                is MinorRegistrationState.MinorError -> {
                    binding.progressBar.hide()
                    // Status code 12 gets a dialog with a sign-in option, and analytics records
                    // the reason accountAlreadyExists; every other code gets a plain OK dialog.
                    if (state.statusCode == 12){
                        DialogUtils.showDialog(requireContext()
                        )
                        {
                            setMessage(state.errorInfo)
                            setCancelable(false)
                            setNegativeButton(getString(R.string.ok)) { dialog, _ ->
                                dialog.dismiss()
                            }
                            setPositiveButton(getString(R.string.signIn)) { dialog, _ ->
                                dialog.dismiss()
                                // Popping the whole account graph inclusively means pressing back
                                // on the login screen does not return to registration.
                                val navOptions = navOptions {
                                    popUpTo(R.id.libreview_account_graph) {
                                        inclusive = true
                                    }
                                }
                                navigateTo(
                                    navController, R.id.action_MinorRegistrationFragment_to_LoginFragment,
                                    null,
                                    navOptions
                                )
                            }
                        }
                        ServiceDirectory.INSTANCE.analyticsManager.apply {
                            logEvent("app_error", Bundle().also {
                                it.putString("app_error_reason", "accountAlreadyExists")
                            })
                        }
                    } else {
                        DialogUtils.showDialog(requireContext()
                        )
                        {
                            setMessage(state.errorInfo)
                            setCancelable(false)

                            setNegativeButton(getString(R.string.ok)) { dialog, _ ->
                                dialog.dismiss()
                            }
                        }
                    }
                }
                is MinorRegistrationState.MinorSuccess -> {
                    // When the user has changed, completion waits for the choice made in
                    // showChangeUserDialog instead of running now.
                    if (Bootstrapper.libreAccountManager.isUserChanged) {
                        showChangeUserDialog()
                    } else {
                        completeRegistration()
                    }
                    // The Braze user switch and the preference flags run in both branches, before
                    // the change-user dialog is answered.
                    TridentMainApplication.brazeManager?.changeUser(LibreSessionStore.getUserId())
                    Bootstrapper.sharedPreferences.edit()
                        .putBoolean("LAST_USER_ACCOUNT_ID", true)
                        .putBoolean("INITIAL_ACCOUNT_CREATED_IS_MINOR", true)
                        .apply()
                }
                is MinorRegistrationState.MinorSensorResults -> {
                    val options = navOptions {
                        popUpTo(R.id.libreview_account_graph) {
                            inclusive = true
                        }
                    }
                    // For example, "HOME_FRAGMENT" goes to home with no arguments, while any other
                    // name X goes to sensor activation with sensorActivationDestination set to X.
                    val startFragment = startupViewModel.getStartFragmentName()
                    val bundle =
                        if (startFragment == "HOME_FRAGMENT") {
                            null
                        } else {
                            Bundle().apply { putString("sensorActivationDestination", startFragment) }
                        }
                    val actionId = if (startFragment == "HOME_FRAGMENT") {
                        R.id.action_global_homeFragment
                    } else {
                        R.id.action_global_sensor_activation
                    }
                    navigateTo(navController, actionId, bundle, options)
                }
                is MinorRegistrationState.MinorTutorial -> {
                    NavigationHelper.navigateToUnitOfMeasurement(navController)
                }
                is MinorRegistrationState.MinorDismissed -> {
                    popBackStackLogged(navController)
                }
                is MinorRegistrationState.MinorStartRequested -> {
                    NavigationHelper.navigateToAgreementsGraph(navController, "phoneWarningsNoticeAcceptanceFragment")
                }
                is MinorRegistrationState.MinorReset -> {
                    // A reset hides any progress left from a loading state.
                    tridentMainViewModel.isAccountless()
                    binding.progressBar.hide()
                }
            }
        }
    }

    /**
     * Called for MinorClosed and for MinorSuccess when the user has not changed; it records the
     * registration in the view model, then asks for the next destination.
     */
    private fun completeRegistration() {

        // Update the upload records limit
        LibreViewManager.updateUploadRecordsLimit()

        binding.progressBar.hide()

        libreAccountSignupViewModel.setRegistrationFlag(true)
        // The next destination is chosen by the view model and comes back as a later state such as
        // MinorSensorResults or MinorTutorial.
        libreAccountSignupViewModel.processNextDestination(false)

        AlarmManager.addAppEventForAlarmConfigChange()

        tridentMainViewModel.wasLoggedIn()
        tridentMainViewModel.settleUiAtPostWelcome()
    }

    //endregion


    //region Setup methods

    private fun setupClickListeners() {
        binding.btnCreateAccount.setOnClickListener {
            onCreateAccountClicked()
        }
    }

    //endregion


    //region Click Event Events

    private fun onCreateAccountClicked() {
        // Fields are read once, then checked in order: email, password, then match. The first
        // failure returns, so each click shows at most one field error.
        val firstName = binding.edtGuardianFirstName.text.toString()
        val lastName = binding.edtGuardianLastName.text.toString()
        val email = binding.edtGuardianEmail.text.toString()
        val password = binding.edtMinorPassword.text.toString()

        //Validate guardian email
        if (!validateGuardianEmail(email)) return

        //Validate password
        if (!validatePassword(password)) return

        //Validate password match
        if (!validatePasswordMatch(
                binding.edtMinorConfirmPassword.text.toString(),
                password
            )
        ) return

        val selectedItem = binding.accountContactOptIn.checkedRadioButtonId
        // Only a checked "yes" opts in. With no selection the id is -1, which gives false,
        // including when HIPAA hides the group.
        val hasOptedIn = (selectedItem != R.id.no && selectedItem == R.id.yes)

        // The keyboard is hidden before the request so it does not cover the progress bar or the
        // result dialog.
        hideKeyboard()
        libreAccountSignupViewModel.registerMinorAccount(ChildRegistrationForm(firstName, lastName, email, password, hasOptedIn))
    }

    /**
     * Delegates to the base implementation unchanged.
     */
    override fun onActionClick() = super.onActionClick()
    /**
     * The toolbar arrow resets through the view model, the same path as the system back button.
     */
    override fun onNavigationClick() { processBackPressed() }

    //endregion


    //region utilities methods

    private fun showChangeUserDialog() {
        val message = SpannableString(getString(R.string.changeUserMessage))
        // The span covers the whole message, from 0 to its length.
        message.setSpan(TypefaceSpan("font/source_sans_pro_regular"), 0, message.length, 0)
        val builder = AlertDialog.Builder(requireContext(), R.style.Abbott_Dialog_Alert_NoTitle)
            .setMessage(message)
            .setPositiveButton(getString(R.string.yes).uppercase(Locale.getDefault())) { dialog, _ ->
                dialog?.cancel()
                // Yes deletes the previous user's data; any further navigation comes from the view
                // model's later states.
                libreAccountSignupViewModel.processDeletePreviousUserData()
            }
            .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                dialog?.cancel()
                // No clears pending registration events, then leaves the account flow for home or
                // sensor activation.
                libreAccountSignupViewModel.resetRegistrationEvents()
                val options = navOptions {
                    popUpTo(R.id.libreview_account_graph) {
                        inclusive = true
                    }
                }
                val startFragment = startupViewModel.getStartFragmentName()

                if (startFragment == "HOME_FRAGMENT") {
                    // The home path ignores the popUpTo options built above; only the sensor path
                    // uses them.
                    NavigationHelper.navigateToHomeWithOptions(navController)
                } else {
                    NavigationHelper.navigateToSensorActivationWithArgs(
                        navController,
                        Bundle().apply { putString("newSensorApplyFragment", startFragment) },
                        options
                    )
                }
            }
        // A non-cancelable dialog forces the user to choose Yes or No.
        builder.setCancelable(false).create().show()
    }



    private fun validateGuardianEmail(email: String): Boolean {
        // On failure it focuses the email field, shows the validator's message and logs an
        // ns_invalid_user_name analytics error. On success it clears any earlier error.
        return when( val result = InputValidator.validateEmail(email, tridentMainViewModel.getApplication<TridentMainApplication>().baseContext)) {
            InputValidator.ValidationResult.Valid -> {
                binding.edtGuardianEmail.error = null
                true
            }
            is InputValidator.ValidationResult.Invalid -> {
                binding.edtGuardianEmail.requestFocus()
                binding.edtGuardianEmail.error = result.getErrorMsg()
                val params = Bundle().also {
                    it.putString("app_error_reason", "ns_invalid_user_name")
                }
                ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", params)
                false
            }
        }
    }

    private fun createFormValidityObservable(): Observable<Boolean> {
        // RxBinding text and checked-change streams emit their current value on subscribe, so the
        // button state is set right away and not only after the first edit.
        // ObservableLogic.allTrue merges the six streams into the one boolean that drives the
        // button.
        return ObservableLogic.allTrue(
            RxTextView.textChanges(binding.edtGuardianFirstName).map { TextChecks.isInputValid(it) },
            RxTextView.textChanges(binding.edtGuardianLastName).map { TextChecks.isInputValid(it) },
            RxTextView.textChanges(binding.edtGuardianEmail).map { TextChecks.isInputValid(it) },
            RxTextView.textChanges(binding.edtMinorPassword).map { TextChecks.isInputValid(it) },
            RxTextView.textChanges(binding.edtMinorConfirmPassword).map { TextChecks.isInputValid(it) },
            RxRadioGroup.checkedChanges(binding.accountContactOptIn).map { isHipaaEnable || it != -1 })
    }

    private fun validatePassword(password: String): Boolean {
        // The old error is cleared first, so a valid password removes a message left by an earlier
        // failed attempt.
        binding.edtMinorPassword.error = null
        return when(val result = InputValidator.validatePassword(password, tridentMainViewModel.getApplication<TridentMainApplication>().baseContext)){
            InputValidator.ValidationResult.Valid -> true
            is InputValidator.ValidationResult.Invalid -> {
                binding.edtMinorPassword.requestFocus()
                binding.edtMinorPassword.error = result.getErrorMsg()
                false
            }
        }
    }

    private fun validatePasswordMatch(confirmPassword: String, password: String): Boolean {
        // Comparison is exact and case-sensitive. For example, "Abc1" against "abc1" fails and
        // sets the mismatch message on the confirm field.
        return if(password != confirmPassword){
            binding.edtMinorConfirmPassword.error = getString(R.string.passwordMismatchErrorMessage)
            false
        } else {
            binding.edtMinorConfirmPassword.error = null
            true

        }
    }


    //endregion
}
