/*
 * Shows the signed-in account's profile for editing and sends changes only after the user
 * re-enters their password. On view creation the view model is started, and its profile states
 * fill the fields, run a minor check on the stored date of birth and show or hide the parent-name
 * fields, while text watchers compare each field with the loaded profile. Submitting validates the
 * email, checks the date of birth against minimum ages, may warn about a minor and then starts
 * authentication with the session token. A successful authentication builds a ProfileUpdateForm
 * from the fields, and an Updated profile state returns to the settings graph.
 */
package com.renlalio.trident.app.ui.settings.view

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.AccountProfileInfo
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2
import com.renlalio.trident.app.ui.libreview.data.form.CredentialForm
import com.renlalio.trident.app.ui.libreview.data.form.ProfileUpdateForm
import com.renlalio.trident.app.ui.settings.viewModel.AccountProfileUpdateViewModel
import com.renlalio.trident.app.ui.settings.viewModel.AccountProfileUpdateViewModel.AuthenticateState
import com.renlalio.trident.app.ui.settings.viewModel.AccountProfileUpdateViewModel.ProfileState
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.DateUtil
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.ui.common.InputValidator
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import databinding.AccountProfileUpdateBinding
import org.joda.time.DateTime
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Acts as its own toolbar listener for the back arrow and as the date picker's listener, so picked
 * dates arrive in onDateSet on this fragment.
 */
class AccountProfileUpdateFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener, DatePickerDialog.OnDateSetListener {
    private val TAG: String = AccountProfileUpdateFragment::class.java.name
    /**
     * Assigned in onCreateView; any method that touches it before then throws because the property
     * is lateinit.
     */
    private lateinit var binding: AccountProfileUpdateBinding

    private val accountProfileUpdateViewModel: AccountProfileUpdateViewModel by viewModels()

    /**
     * Date of birth currently chosen on screen: set from the loaded profile in populateFields and
     * replaced by onDateSet or showInvalidDobDialog; null until a profile with a date of birth
     * arrives.
     */
    private var dateOfBirthSetting: Date? = null
    /**
     * True only after a profile has loaded and the date text differs from the text written at load
     * time.
     */
    private var dobChanged: Boolean = false
    /**
     * Set once a profile has loaded; until then MinorCheckResult records the result but leaves the
     * parent fields as they are.
     */
    private var onlyForShowAccount = false
    private var currentAccountProfileInfo: AccountProfileInfo? = null

    /**
     * Lets showChangeDeviceDialog run only once per Loading state, so repeated calls do not stack
     * dialogs.
     */
    private var loginDialogShowing = false

    private var isCurrentUserIsMinor = false

    /**
     * Date text written by populateFields, kept as the baseline that the date watcher compares
     * against.
     */
    private var currentDobText: String? = null
    private var firstNameChanged = false
    private var lastNameChanged = false
    private var emailChanged = false
    private var parentFirstNameChanged = false
    private var parentLastNameChanged = false

    /**
     * Kept as fields so the same observer instances are registered against the view lifecycle in
     * onViewCreated.
     */
    private val authenticateObserver = Observer<AuthenticateState> { handleAuthState(it) }
    private val updateProfileUiObserver = Observer<ProfileState> { handleProfileState(it) }

    /**
     * Inflates without attaching to the container; the fragment manager attaches the returned
     * root.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = AccountProfileUpdateBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Watchers must be in place before any profile state arrives, because populateFields sets
        // text that they react to.
        initializeUi()
        accountProfileUpdateViewModel.authenticateLiveEvent.observe(viewLifecycleOwner, authenticateObserver)
        accountProfileUpdateViewModel.profileLiveEvent.observe(viewLifecycleOwner, updateProfileUiObserver)

        // Called after both observers are registered, so the states it leads to reach
        // handleAuthState and handleProfileState.
        accountProfileUpdateViewModel.fragmentStart()
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(
            this, R.string.account,
            R.drawable.ic_arrow_back
        )

        // Each watcher keeps its own changed flag; the password watcher is the only one that
        // enables or disables the submit button.
        setupFirstNameWatcher()
        setupLastNameWatcher()
        setupDobWatcher()
        setupParentFirstNameWatcher()
        setupParentLastNameWatcher()
        setupSubmitButton()
        setupPasswordWatcher()
    }

    private fun handleAuthState(state: AuthenticateState) {
        when (state) {
            AuthenticateState.Idle -> {
                binding.progressBar.show()
            }
            AuthenticateState.Loading -> {
                binding.progressBar.hide()
                loginDialogShowing = true
                showChangeDeviceDialog()
            }
            // Authentication has passed, so the form is read from the fields and sent as a profile
            // update.
            AuthenticateState.Success -> {
                binding.progressBar.hide()
                submitProfileUpdate()
            }
            is AuthenticateState.Error -> {
                showErrorDialog(state.errorMessage)
            }
        }
    }

    private fun handleProfileState(state: ProfileState) {
        when (state) {
            ProfileState.Loading -> {
                binding.progressBar.show()
            }
            is ProfileState.Loaded -> {
                binding.progressBar.hide()
                onlyForShowAccount = true

                // Stored before populateFields so the name watchers, fired by setText, compare
                // against this profile and report no change.
                currentAccountProfileInfo = state.accountProfileInfo

                // Formats the stored date of birth and asks the view model for the minor check;
                // nothing is asked when the profile has no date of birth.
                fetchAccountForDob(currentAccountProfileInfo?.dateOfBirth)

                populateFields(state.accountProfileInfo)
                tridentMainViewModel.updateDrawerUsername()
            }
            is ProfileState.Updated -> {
                binding.progressBar.hide()
                tridentMainViewModel.updateDrawerUsername()
                // Leaves the screen only after the update succeeds; an error state keeps the user
                // here with a dialog.
                NavigationHelper.navigateToDestinationId(navController, R.id.settings_graph)
            }
            is ProfileState.Error -> {
                showErrorDialog(state.errorMessage)
            }
            is ProfileState.MinorCheckResult -> {
                binding.progressBar.hide()
                // Parent fields are only toggled after a profile has loaded; the flag is still
                // recorded either way.
                if (onlyForShowAccount) {
                    setMinorFieldsVisible(state.isMinor)
                }
                isCurrentUserIsMinor = state.isMinor
            }
        }
    }

    private fun populateFields(info: AccountProfileInfo) {
        // Mirrors the loaded names and date of birth into the current account, if one exists; the
        // Date is converted to a Joda LocalDate in the default time zone.
        LibreAccountManager2.currentAccount()?.firstName = info.firstName
        LibreAccountManager2.currentAccount()?.lastName = info.lastName
        LibreAccountManager2.currentAccount()?.parentFirstName = info.parentFirstName
        LibreAccountManager2.currentAccount()?.parentLastName = info.parentLastName
        LibreAccountManager2.currentAccount()?.dateOfBirth = info.dateOfBirth?.let { DateTime(it).toLocalDate() }
        binding.edtUpdateProfileFirstName.setText(info.firstName)
        binding.edtUpdateProfileLastName.setText(info.lastName)
        binding.edtUpdateProfileParentFirstName.setText(info.parentFirstName)
        binding.edtUpdateProfileParentLastName.setText(info.parentLastName)
        // A missing country code is passed on as an empty string.
        val countryName = AppCountryResolver.resolveCountryName(requireContext(), info.countryCode ?: "")
        binding.edtUpdateProfileCountryName.setText(countryName)
        binding.edtUpdateProfileEmail.setText(info.email)
        // Clearing the password fires its watcher with empty text, which disables submit until the
        // user types a password again.
        binding.edtUpdateProfilePassword.setText(null)
        dateOfBirthSetting = info.dateOfBirth
        // The two-digit-year text is both shown and kept as currentDobText, the baseline that the
        // date watcher compares against.
        info.dateOfBirth?.let { date ->
            val df = SimpleDateFormat("MM/dd/yy", Locale.US)
            currentDobText = df.format(date)
            binding.edtUpdateProfileDateOfBirth.setText(currentDobText)
        }
        // Clears any flags set while the fields above were being filled.
        resetChangedFlags()
    }

    private fun setupPasswordWatcher() {
        val edtPassword = binding.edtUpdateProfilePassword
        edtPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Submit is enabled by any non-empty password; its content is only checked by the
                // server during authentication.
                binding.btnSubmitUpdateProfile.isEnabled = binding.edtUpdateProfilePassword.text.toString().isNotEmpty()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun resetChangedFlags() {
        firstNameChanged = false
        lastNameChanged = false
        emailChanged = false
        parentFirstNameChanged = false
        parentLastNameChanged = false
    }

    private fun fetchAccountForDob(dob: Date?) {
        dob?.let {
            // Sends the date as eight digits in year, month, day order in the default time zone;
            // US locale keeps the digits ASCII.
            val isoDob = SimpleDateFormat("yyyyMMdd", Locale.US).format(it)
            accountProfileUpdateViewModel.checkIfUserIsMinor(isoDob)
        }
    }

    private fun showDatePicker() {
        // Instant does not support year units, so the default date is computed on a zoned date-time
        val date = dateOfBirthSetting ?: Date.from(ZonedDateTime.now().minusYears(AppCountryResolver.defaultAgeYears().toLong()).toInstant())
        val datePickerDialog = DatePickerDialog.newInstance(
            this,
            DateUtil.year(date),
            DateUtil.month(date),
            DateUtil.dayOfMonth(date)
        )
        // With no date of birth, the year list opens first, since most users must go back many
        // years.
        datePickerDialog.showYearPickerFirst(dateOfBirthSetting == null)
        // Dates after today cannot be picked.
        datePickerDialog.setMaxDate(Calendar.getInstance())
        // The dialog closes when the activity pauses instead of being kept across it.
        datePickerDialog.dismissOnPause(true)
        datePickerDialog.show(
            requireActivity().supportFragmentManager,
            "calendar_picker"
        )
        datePickerDialog.setCancelText(R.string.cancel_UPPERCASE)
    }

    override fun onDateSet(datePickerDialog: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // monthOfYear is zero-based, so the first month arrives as 0 and becomes 1; the text is
        // not zero-padded, but the parse pattern still accepts one-digit months and days.
        val dateString = "$year-${monthOfYear+1}-$dayOfMonth"
        try {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateString)
            // A ParseException is ignored, leaving the previous date and text in place.
            setDateOfBirthText(date)
        } catch (ignored: ParseException) {}
    }

    private fun setupDobWatcher() {
        val edtDob = binding.edtUpdateProfileDateOfBirth
        // The field opens the picker on click; dates enter it through onDateSet and
        // setDateOfBirthText.
        edtDob.setOnClickListener { showDatePicker() }
        edtDob.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Stays false while currentDobText is null, so dates set before a profile loads
                // never count as a change.
                dobChanged = currentDobText != null && s != null && !currentDobText.contentEquals(s)
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    private fun setDateOfBirthText(datePicked: Date?) {
        // Stored before the text is set, so the value used by isMinor and submitProfileUpdate
        // matches what is shown.
        dateOfBirthSetting = datePicked
        if (datePicked != null) {
            val df = SimpleDateFormat("MM/dd/yy", Locale.US)
            val text = df.format(datePicked)
            binding.edtUpdateProfileDateOfBirth.setText(text)
            // Puts the cursor after the new text.
            binding.edtUpdateProfileDateOfBirth.setSelection(text.length)
        } else {
            // A null date clears the field and leaves dateOfBirthSetting null.
            binding.edtUpdateProfileDateOfBirth.text = null
        }
    }

    private fun setupFirstNameWatcher() {
        val edtFirstName = binding.edtUpdateProfileFirstName
        edtFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // When no profile or no stored first name exists, any text counts as changed,
                // since the safe-call chain yields null, which is not true.
                firstNameChanged = s !== null && currentAccountProfileInfo?.firstName?.contentEquals(s) != true
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    private fun setupLastNameWatcher() {
        val edtLastName = binding.edtUpdateProfileLastName
        edtLastName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Same rule as the first name: text that differs from the loaded last name, or any
                // text when none is loaded, sets the flag.
                lastNameChanged = s !== null && currentAccountProfileInfo?.lastName?.contentEquals(s) != true
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    private fun setupParentFirstNameWatcher() {
        val edtParentFirstName = binding.edtUpdateProfileParentFirstName
        edtParentFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Compares against the loaded parent first name; with none loaded, any text counts
                // as changed.
                parentFirstNameChanged = s !== null && currentAccountProfileInfo?.parentFirstName?.contentEquals(s) != true
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    private fun setupParentLastNameWatcher() {
        val edtParentLastName = binding.edtUpdateProfileParentLastName
        edtParentLastName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Compares against the loaded parent last name; with none loaded, any text counts
                // as changed.
                parentLastNameChanged = s !== null && currentAccountProfileInfo?.parentLastName?.contentEquals(s) != true
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    private fun setupSubmitButton() {
        val btnSubmit = binding.btnSubmitUpdateProfile
        btnSubmit.setOnClickListener { validateAndSubmit() }
    }

    /**
     * ## Validates data entered by user and submit for update
     */
    private fun validateAndSubmit() {
        // Trimmed before validation so surrounding spaces do not fail the check.
        val newEmail = binding.edtUpdateProfileEmail.text.toString().trim()
        val isUsernameActive = validateEmail(newEmail)

        if (!isUsernameActive) {
            return
        }
        hideKeyboard()

        // The under-age check runs unless the preference to skip it is set.
        if (!AppPreferences.isDobValidationSkipped()) {
            if (isAdultWithoutParentInfo()) {
                showInvalidDobDialog()
                return
            }
        }

        // A minor date of birth needs the user to confirm the warning before authentication;
        // choosing cancel sends nothing.
        if (isMinor(dateOfBirthSetting)) {
            dateOfBirthSetting?.let {
                val myCtx: Context = requireContext()
                DialogUtils.showDialog(myCtx) {
                    setMessage(R.string.tooYoungWarningMessage)
                    setPositiveButton(R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        authenticate()
                    }
                    setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    }
                }
            }
        } else {
            authenticate()
        }
    }

    private fun submitProfileUpdate() {
        val binding = binding
        // The fields are read again here, after authentication, so edits made while waiting are
        // the ones sent.
        val newFirstName = binding.edtUpdateProfileFirstName.text.toString().trim()
        val newLastName = binding.edtUpdateProfileLastName.text.toString().trim()
        val newParentFirstName = binding.edtUpdateProfileParentFirstName.text.toString().trim()
        val newParentLastName = binding.edtUpdateProfileParentLastName.text.toString().trim()
        val newEmail = binding.edtUpdateProfileEmail.text.toString().trim()
        // Email is checked again because it can change between the submit click and authentication
        // success.
        val isEmailValid = validateEmail(newEmail)

        if (!isEmailValid) return

        val password = binding.edtUpdateProfilePassword.text.toString()

        // Determine DOB to use: if minor, always use dateOfBirthSetting
        val dobToUse = if (isMinor(dateOfBirthSetting)) {
            dateOfBirthSetting
        } else {
            // For a non-minor, a date left unset falls back to the stored one; if both are null,
            // no update is sent and no message is shown.
            dateOfBirthSetting ?: currentAccountProfileInfo?.dateOfBirth
        }

        if (dobToUse != null) {
            accountProfileUpdateViewModel.updateProfileStep(
                ProfileUpdateForm(
                    newFirstName,
                    newLastName,
                    newParentFirstName,
                    newParentLastName,
                    password,
                    newEmail,
                    dobToUse,
                    currentAccountProfileInfo?.countryCode
                )
            )
        }
    }

    private fun validateEmail(email: String): Boolean {
        // On an invalid result the field shows the error and an app_error analytics event is
        // logged with a fixed reason; a valid result clears the error.
        val result = InputValidator.validateEmail(email, tridentMainViewModel.getApplication<android.app.Application>().baseContext)
        return when (result) {
            is InputValidator.ValidationResult.Invalid -> {
                binding.edtUpdateProfileEmail.error = result.getErrorMsg()
                val fbaseParams = Bundle()
                fbaseParams.putString("app_error_reason", "ns_invalid_user_name")
                ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error", fbaseParams)
                false
            }
            InputValidator.ValidationResult.Valid -> {
                binding.edtUpdateProfileEmail.error = null
                true
            }
        }
    }

    /**
     * Starts authentication with the session token and the entered password.
     */
    private fun authenticate() {
        val token = accountProfileUpdateViewModel.sessionToken
        // With no session token, or an empty one, nothing is started and no state change follows.
        if (token !== null && token.isNotEmpty()) {
            // The password is sent as typed, without trimming, unlike the name and email fields.
            val password = binding.edtUpdateProfilePassword.text.toString()
            accountProfileUpdateViewModel.startAuthenticate(
                CredentialForm(
                    token,
                    password,
                    false,
                    false,
                )
            )
        }
    }

    private fun getAgeInYears(date: Date): Int {
        val now = Date.from(Instant.now())
        return DateUtil.yearsBetween(now, date)
    }

    /**
     * Asks the user to confirm the device change; on OK, authenticates again.
     */
    private fun showChangeDeviceDialog() {
        { TAG + " handleRetry" }
        // Returns early unless the Loading branch has just set the flag, and clears it at once so
        // a second call shows nothing.
        if (!loginDialogShowing) {
            return
        }

        loginDialogShowing = false

        val myCtx: Context = requireContext()
        DialogUtils.showDialog(myCtx) {
            // Not cancelable, so the user must pick OK or cancel; cancel only hides the progress
            // bar.
            setCancelable(false)

            setMessage(getString(R.string.changeDeviceMessage))
                .setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, _: Int ->
                    binding.progressBar.hide()
                    dialog.dismiss()
                }
                .setPositiveButton(getString(R.string.ok)) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    // OK retries authentication with the same token and the current password text.
                    authenticate()
                }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE; isAdultWithoutParentInfo treats GONE on both parent layouts
     * as parent fields being absent.
     */
    private fun setMinorFieldsVisible(visible: Boolean) {
        if (visible) {
            binding.parentLastNameLayout.visibility = View.VISIBLE
            binding.parentFirstNameLayout.visibility = View.VISIBLE
            // Minors get different hints on their own name fields next to the parent fields.
            binding.lastNameLayout.hint = getString(R.string.minorLastName)
            binding.firstNameLayout.hint = getString(R.string.minorFirstName)
        } else {
            binding.parentLastNameLayout.visibility = View.GONE
            binding.parentFirstNameLayout.visibility = View.GONE
            binding.firstNameLayout.hint = getString(R.string.firstName)
            binding.lastNameLayout.hint = getString(R.string.lastName)
        }
    }

    private fun showErrorDialog(errorMessage: String?) {
        // Hides the progress bar first so the error dialog never shows over a spinning bar.
        binding.progressBar.hide()
        val myCtx: Context = requireContext()
        DialogUtils.showDialog(myCtx) {
            setMessage(errorMessage)
            setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }
        }
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    private fun isMinor(dob: Date?): Boolean {
        if (dob != null) {
            // Reads the app-wide minimum age from configuration; when that key has no value,
            // nobody is treated as a minor.
            val minimumMinor = Bootstrapper.getAppConfig().getConfigInt(AppConfigConstKeys.SystemConfigKeys.AppMinimumAge.toString())
            if (minimumMinor != null) {
                val currentDate = Date.from(Instant.now())
                // Counts whole years between now and the date of birth through DateUtil and
                // compares them with the configured minimum.
                if (DateUtil.yearsBetween(currentDate, dob) < minimumMinor) {
                    return true
                }
            }
        }
        return false
    }

    private fun showInvalidDobDialog() {
        val myCtx: Context = requireContext()
        DialogUtils.showDialog(myCtx) {
            setMessage(R.string.invalidProfileDOB)
            setPositiveButton(
                getString(R.string.ok)
            ) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()

                // Dismissing puts the stored date of birth back in the field and in
                // dateOfBirthSetting, undoing the rejected choice.
                setDateOfBirthText(currentAccountProfileInfo?.dateOfBirth)
            }
        }
    }

    private fun isUnderAge(dob: Date?): Boolean {
        if (dob != null) {
            val age = getAgeInYears(dob)
            // The elvis binds tighter than the comparison, so a null minimumAge becomes 0, and
            // then no non-negative age is under age.
            if (age < currentAccountProfileInfo?.minimumAge ?: 0) {
                return true
            }
        }
        return false
    }

    // True when the entered date of birth is below the account's minimum age while the stored one is not,
    // and the parent name fields are hidden.
    private fun isAdultWithoutParentInfo(): Boolean {
        if (isUnderAge(dateOfBirthSetting) &&
                !isUnderAge(currentAccountProfileInfo?.dateOfBirth)
        ) {
            // Both parent layouts are GONE after setMinorFieldsVisible(false), which follows a
            // minor check on the stored date that returned false.
            if (binding.parentFirstNameLayout.visibility == View.GONE && binding.parentLastNameLayout.visibility == View.GONE) {
                return true
            }
        }
        return false
    }
}
