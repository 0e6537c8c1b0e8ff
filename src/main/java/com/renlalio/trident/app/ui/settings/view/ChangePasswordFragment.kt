/*
 * A password-change screen: it inflates a view binding, sets up the toolbar and the cancel and
 * submit buttons, and ties the submit button's enabled state to whether the password fields hold
 * text. On submit it checks connectivity, then validates the new password and its confirmation,
 * then passes a PasswordUpdateForm to ChangePasswordViewModel. The view model's PasswordState
 * stream drives the progress bar, an error dialog, or navigation back on success. The binding is
 * assigned in onCreateView and must exist before initializeUi runs from onViewCreated.
 */
package com.renlalio.trident.app.ui.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.common.InputValidator
import com.renlalio.trident.app.ui.libreview.data.form.PasswordUpdateForm
import com.renlalio.trident.app.ui.settings.viewModel.ChangePasswordViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import io.reactivex.disposables.Disposable
import databinding.FragmentChangePasswordBinding
import network.NetworkUtil
import strings.hasText
import bindings.textChanges
import reactive.ObservableUtils

class ChangePasswordFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    /**
     * Kept so onDestroy can dispose the subscription made in bindFormValidation.
     */
    private var passwordDisposable: Disposable? = null
    private lateinit var binding: FragmentChangePasswordBinding
    /**
     * viewModels scopes the view model to this fragment, so it outlives configuration changes of
     * the view.
     */
    private val changePasswordViewModel by viewModels<ChangePasswordViewModel>()

    private val changePasswordFlowObserver =
        Observer<ChangePasswordViewModel.PasswordState> { event -> handleFlowEvent(event) }

    /**
     * Reads the lateinit binding, so calling it before onCreateView would throw.
     */
    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(
            listener = this,
            titleResId = R.string.changePassword,
            iconResId = R.drawable.ic_arrow_back
        )

        setupCancelButton()
        setupSubmitButton()
        bindFormValidation()
    }

    private fun handleFlowEvent(event: ChangePasswordViewModel.PasswordState) {
        when (event) {
            // Idle is treated as the in-flight state: it shows the progress bar, which Error and
            // Success hide again.
            ChangePasswordViewModel.PasswordState.Idle -> binding.progressBar.show()
            is ChangePasswordViewModel.PasswordState.Error -> {
                binding.progressBar.hide()
                // The fields are left as typed so the user can correct them; the dialog only
                // offers a dismissing OK button.
                showDialog(requireContext()) {
                    setMessage(event.errorMessage)
                    setPositiveButton(
                        getString(R.string.ok),
                        { dialog, _ -> dialog.dismiss() }
                    )
                }
            }
            is ChangePasswordViewModel.PasswordState.Success -> {
                binding.progressBar.hide()
                // Clearing before navigating back removes the typed passwords from the views.
                clearPasswordFields()
                onBackPressed()
            }
        }
    }

    private fun clearPasswordFields() {
        binding.edtCurrentPassword.setText(null)
        binding.edtNewPassword.setText(null)
        binding.edtConfirmPassword.setText(null)
    }

    private fun setupCancelButton() {
        binding.btnChangePasswordCancel.setOnClickListener(::onCancelClick)
    }

    private fun onCancelClick(view: View) {
        onBackPressed()
    }

    private fun setupSubmitButton() {
        binding.btnChangePasswordSubmit.setOnClickListener(::onSubmitClick)
    }

    private fun onSubmitClick(view: View) {
        // When offline, no validation or request runs and only a dialog is shown.
        if (NetworkUtil.isConnected(requireContext())) {
            val newPassword = binding.edtNewPassword.text.toString()
            val confirmPassword = binding.edtConfirmPassword.text.toString()

            // The checks short-circuit, so only one field ever shows an error and only one
            // analytics event is logged. For example, a new password "abc" that fails the rules,
            // with confirmation "xyz", only marks the new-password field.
            if (!validateNewPassword(newPassword)) return
            if (!validatePasswordMatch(newPassword, confirmPassword)) return

            hideKeyboard()
            // The current password gets no local check here and is sent exactly as typed.
            val currentPassword = binding.edtCurrentPassword.text.toString()
            changePasswordViewModel.updatePassword(
                PasswordUpdateForm(
                    currentPassword = currentPassword,
                    newPassword = newPassword
                )
            )
        } else {
            showDialog(requireContext()) {
                setMessage(R.string.networkNotConnectedDefault)
                setPositiveButton(
                    getString(R.string.ok),
                    { dialog, _ -> dialog.dismiss() }
                )
            }
        }
    }

    private fun validateNewPassword(password: String): Boolean {
        // The validator gets the application's base context through tridentMainViewModel rather
        // than the fragment's own context.
        return when (val result = InputValidator.validatePassword(password, tridentMainViewModel.getApplication<android.app.Application>().baseContext)) {
            InputValidator.ValidationResult.Valid -> {
                binding.edtNewPassword.error = null
                true
            }
            is InputValidator.ValidationResult.Invalid -> {
                binding.edtNewPassword.apply {
                    // Focus moves to the failing field so its error is visible.
                    requestFocus()
                    error = result.getErrorMsg()
                }

                // Logs an app_error event with two string parameters describing the requirement
                // failure.
                ServiceDirectory.INSTANCE.analyticsManager.run {
                    logEvent(
                        "app_error",
                        Bundle().apply {
                            putString("app_error_reason", "ns_invalid_password")
                            putString("account_creation_success", "passwordRequirementsError")
                        }
                    )
                }

                false
            }
        }
    }

    private fun validatePasswordMatch(password: String, confirmPassword: String): Boolean {
        // This is an exact, case-sensitive string comparison: "Pass1" and "pass1" do not match.
        return if (password == confirmPassword) {
            binding.edtConfirmPassword.error = null
            true
        } else {
            binding.edtConfirmPassword.apply {
                requestFocus()
                error = getString(R.string.passwordMismatchErrorMessage)
            }

            // The mismatch is logged under the AccountCreation analytics key with a
            // passwordMatchError value.
            ServiceDirectory.INSTANCE.analyticsManager.event(
                AnalyticsKeys.MissingLink.AccountCreation.key,
                Bundle().apply {
                    putString("account_creation_success", "passwordMatchError")
                }
            )

            false
        }
    }

    // The submit button's enabled state follows the combined state of the three password fields.
    private fun bindFormValidation() {
        val currentPasswordValid = binding.edtCurrentPassword.textChanges()
            .doOnNext { binding.edtConfirmPassword.error = null }
            .map { it.hasText() }

        val newPasswordValid = binding.edtNewPassword.textChanges()
            .map { it.hasText() }

        val confirmPasswordValid = binding.edtConfirmPassword.textChanges()
            .map { it.hasText() }

        // The per-field has-text flags are merged into one Boolean stream.
        val formValid = ObservableUtils.combineLatest(
            currentPasswordValid,
            newPasswordValid,
            confirmPasswordValid
        )

        passwordDisposable = formValid
            .compose(RxLifecycleAndroid.bindView<Boolean>(binding.btnChangePasswordSubmit))
            .subscribe(binding.btnChangePasswordSubmit::setEnabled)
    }

    /**
     * The toolbar's back arrow behaves the same as the cancel button.
     */
    override fun onNavigationClick() {
        onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = FragmentChangePasswordBinding.inflate(inflater, container, false).let {
        // A fresh binding replaces the field each time the view is created.
        binding = it
        binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        changePasswordViewModel.apply {
            // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
            // handleFlowEvent does not touch a binding whose view is gone.
            changePasswordLiveEvent.observe(
                this@ChangePasswordFragment.viewLifecycleOwner,
                changePasswordFlowObserver
            )
        }
    }

    override fun onDestroy() {
        // The isDisposed check skips disposing a subscription that has already ended.
        passwordDisposable?.let { if (!it.isDisposed) it.dispose() }
        super.onDestroy()
    }
}
