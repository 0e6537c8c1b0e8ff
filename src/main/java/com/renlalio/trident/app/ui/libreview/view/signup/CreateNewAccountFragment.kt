/*
 * Collects a new account's first name, last name and date of birth. When the app config asks for
 * extra account info, it also collects gender, birth country and, for one configured country, a
 * zip code, then hands everything to a signup view model shared across the navigation graph. The
 * date, gender and country fields take no typing: releasing a tap opens a picker, and the picker's
 * callback stores the choice and fills the text field. Text-change streams enable the Next button
 * only while every required field passes its text check, and they are rebuilt when the country
 * changes because the set of required fields depends on it. Next validates the zip code, warns if
 * the local age is under the configured minimum, then asks the view model for a minor check; its
 * result builds and submits the form, and the view model's create-account events drive navigation.
 */
package com.renlalio.trident.app.ui.libreview.view.signup

import textchecks.TextChecks
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.common.InputValidator
import com.renlalio.trident.app.ui.libreview.adapter.CountryPickerAdapter
import com.renlalio.trident.app.ui.libreview.adapter.StringPickerAdapter
import com.renlalio.trident.app.ui.libreview.data.CountryRepository
import com.renlalio.trident.app.ui.libreview.data.GenderOptionProvider
import com.renlalio.trident.app.ui.libreview.data.GenderPOBDetails
import com.renlalio.trident.app.ui.libreview.data.KeyCode
import com.renlalio.trident.app.ui.libreview.data.PlaceOfBirthDetails
import com.renlalio.trident.app.ui.libreview.data.form.AccountDetailsForm
import com.renlalio.trident.app.ui.libreview.view.signup.dialogPicker.CountryPickerDialog
import com.renlalio.trident.app.ui.libreview.view.signup.dialogPicker.StringPickerDialog
import com.renlalio.trident.app.ui.libreview.viewModel.LibreAccountSignupViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.DateTimeHelper
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateToDirections
import com.renlalio.trident.app.util.showDialog
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import databinding.CreateNewAccountBinding
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Locale
import org.joda.time.LocalDate
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import rx.ObservableLogic
import com.jakewharton.rxbinding2.widget.RxTextView

/**
 * Implements the toolbar listener for the back arrow and the date-set listener so the fragment
 * itself receives the picker's chosen date.
 */
class CreateNewAccountFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener, DatePickerDialog.OnDateSetListener {

    private lateinit var binding: CreateNewAccountBinding
    /**
     * Stays null until a date is picked; while null, the Next click handler does nothing after zip
     * validation.
     */
    private var dateOfBirth: LocalDate? = null
    /**
     * Holds the live validation subscription; setupInputValidation replaces it and onDestroy
     * disposes it.
     */
    private var userDetailsDisposable: Disposable? = null
    /**
     * Kept so the selection callback can dismiss the same dialog that invoked it.
     */
    private var currentGenderDialog: StringPickerDialog? = null
    private var currentCountryPickerDialog: CountryPickerDialog? = null

    /**
     * Scoped to the navigation graph, so other screens in that graph share this view model
     * instance and its state.
     */
    private val libreAccountSignupViewModel: LibreAccountSignupViewModel by navGraphViewModels(R.id.libreview_account_graph)

    /**
     * The country name is compared with the configured zip-code country's localized text, while
     * the code goes into the submitted form; both stay empty until the picker reports a selection
     * and persist across view recreation.
     */
    private var selectedCountryName: String = ""
    private var selectedCountryCode: String = ""
    private var selectedGenderName: String = ""
    private var selectedGenderCode: String = ""

    /**
     * The when covers every create-account state plus null, so adding a state to the view model
     * forces a new branch here.
     */
    private val createNewAccountObserver = Observer<Event<LibreAccountSignupViewModel.CreateNewAccountState>> { state ->
        when (state.getContentIfNotHandled()) {
            LibreAccountSignupViewModel.CreateNewAccountState.MinorAccountRequested -> navigateToDirections(navController, CreateAccountDirections.minorRegistrationAction())

            LibreAccountSignupViewModel.CreateNewAccountState.AdultAccountRequested -> navigateToDirections(navController, CreateAccountDirections.adultRegistrationAction())

            // Agreement screens are reached by handing a destination name from the companion
            // constants to the agreements graph helper.
            LibreAccountSignupViewModel.CreateNewAccountState.PhoneWarningsRequested -> NavigationHelper.navigateToAgreementsGraph(
                navController,
                PHONE_WARNINGS_ACCEPTANCE_FRAGMENT
            )

            LibreAccountSignupViewModel.CreateNewAccountState.HIPAANoticeRequested -> NavigationHelper.navigateToAgreementsGraph(navController, HIPPA_ACCEPTANCE_FRAGMENT)

            LibreAccountSignupViewModel.CreateNewAccountState.ResearchNoticeRequested -> NavigationHelper.navigateToAgreementsGraph(
                navController,
                RESEARCH_ACCEPTANCE_FRAGMENT
            )
            LibreAccountSignupViewModel.CreateNewAccountState.PrivacyNoticeRequested -> NavigationHelper.navigateToAgreementsGraph(
                navController,
                PRIVACY_NOTICE_ACCEPTANCE_FRAGMENT
            )
            // An event already handled gives null and is ignored.
            null -> {
                //intentionally no-op here
            }
        }
    }

    /**
     * Loading shows the progress bar, while an error or a result hides it; an already handled
     * event yields null, matches no branch and leaves the bar as it is.
     */
    private val isMinorObserver = Observer<Event<LibreAccountSignupViewModel.MinorCheckState>> { state ->
        val event = state.getContentIfNotHandled()
        val isLoading = event == LibreAccountSignupViewModel.MinorCheckState.MinorCheckLoading
        if (isLoading) {
            binding.progressBar.show()
        } else if (event is LibreAccountSignupViewModel.MinorCheckState.MinorCheckError) {
            binding.progressBar.hide()
            val minorCheckError = event as LibreAccountSignupViewModel.MinorCheckState.MinorCheckError
            requireContext().showDialog {
                setMessage(minorCheckError.errorMessage)
                setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
            }
        } else if (event is LibreAccountSignupViewModel.MinorCheckState.MinorChecked) {
            binding.progressBar.hide()
            val minorCheckResult = event as LibreAccountSignupViewModel.MinorCheckState.MinorChecked
            // The view model's minor verdict, not the local isMinor calculation, goes into the
            // submitted form.
            submitSignUpDetails(minorCheckResult.isMinor)
        }
    }

    /**
     * Destination names passed to NavigationHelper.navigateToAgreementsGraph.
     */
    companion object {
        private const val HIPPA_ACCEPTANCE_FRAGMENT = "hipaaAcceptanceFragment"
        private const val PHONE_WARNINGS_ACCEPTANCE_FRAGMENT = "phoneWarningsNoticeAcceptanceFragment"
        private const val RESEARCH_ACCEPTANCE_FRAGMENT = "researchAcceptanceFragment"
        private const val PRIVACY_NOTICE_ACCEPTANCE_FRAGMENT = "privacyNoticeAcceptanceFragment"

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflated without attaching, since the fragment manager adds the returned root to the
        // container.
        binding = CreateNewAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUi()
        // Observation follows the view lifecycle, so it stops when the view is destroyed and
        // restarts with each new view.
        libreAccountSignupViewModel.observeCreateNewAccountEvent().observe(viewLifecycleOwner, createNewAccountObserver)
        libreAccountSignupViewModel.navigateToCreateNewAccount()
    }

    /**
     * Hiding also clears the text, so a zip typed for an earlier country cannot reach validation
     * or the form.
     */
    private fun setZipCodeVisible(visible: Boolean) {
        if (visible) {
            binding.zipCodeInputLayout.visibility = View.VISIBLE
            binding.zipCodeInputLayout.hint = getString(R.string.placeOfBirth) + " - " + getString(R.string.zipCode)
        } else {
            binding.edtZipCode.setText("")
            binding.zipCodeInputLayout.visibility = View.GONE
        }
    }

    /**
     * The configured value is treated as the name of a string resource in this package, and its
     * localized text is compared with the picked country name; a missing or empty config value
     * gives false.
     */
    private fun isZipCodeCountrySelected(): Boolean {
        val zipCodeCountry = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.ZipCodeCountry.toString())
        zipCodeCountry?.let {
            if (it.toString().isNotEmpty()) {
                val resId = resources.getIdentifier(it.toString(), "string", context?.packageName)
                return selectedCountryName == getString(resId)
            }
        }
        return false
    }

    /**
     * With extra info off, the form carries an empty GenderPOBDetails; with it on, gender and
     * country codes are filled, and the zip code is added only when the zip-code country is
     * selected.
     */
    private fun submitSignUpDetails(isMinor: Boolean) {
        val firstName = binding.edtFirstName.text.toString()
        val lastName = binding.edtLastName.text.toString()
        val genderPOBDetails = GenderPOBDetails()

        val accountDetailsForm = if (isExtraAccountInfoRequired()) {
            val placeOfBirth = PlaceOfBirthDetails()
            genderPOBDetails.gender = selectedGenderCode
            placeOfBirth.country = selectedCountryCode
            genderPOBDetails.placeOfBirth = placeOfBirth

            if (isZipCodeCountrySelected()) {
                val zipCode = binding.edtZipCode.text.toString()
                placeOfBirth.zipCode = zipCode
                genderPOBDetails.placeOfBirth = placeOfBirth
            }
            AccountDetailsForm(firstName, lastName, dateOfBirth, isMinor, genderPOBDetails)
        } else {
            AccountDetailsForm(firstName, lastName, dateOfBirth, isMinor, genderPOBDetails)
        }

        libreAccountSignupViewModel.submitNameAndBirthdateForm(accountDetailsForm)
    }

    private fun setupPlaceOfBirthField() {
        if (isExtraAccountInfoRequired()) {
            binding.placeOfBirthInputLayout.visibility = View.VISIBLE
            // A null key listener blocks typing, so only the picker sets this text; ACTION_UP
            // opens the picker and consumes the event, and other actions return false so normal
            // touch handling continues.
            binding.edtPlaceOfBirth.setKeyListener(null)
            binding.edtPlaceOfBirth.setOnTouchListener(View.OnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    showCountryPicker()
                    return@OnTouchListener true
                }
                false
            })
        } else {
            binding.placeOfBirthInputLayout.visibility = View.GONE
        }
    }

    private fun setupDateOfBirthField() {
        binding.edtDateOfBirth.setKeyListener(null)
        binding.edtDateOfBirth.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showDatePicker()
                return@OnTouchListener true
            }
            false
        })
    }

    private fun setupGenderField() {
        if (isExtraAccountInfoRequired()) {
            binding.genderInputLayout.visibility = View.VISIBLE
            binding.edtGender.setKeyListener(null)
            binding.edtGender.setOnTouchListener(View.OnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    showGenderPicker()
                    return@OnTouchListener true
                }
                false
            })
        } else {
            binding.genderInputLayout.visibility = View.GONE
        }
    }

    /**
     * The config value is turned into a string and then into a Boolean; Kotlin's toBoolean is true
     * only for "true" in any case, so a missing value, which prints as "null", gives false.
     */
    private fun isExtraAccountInfoRequired(): Boolean {
        return AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.ExtraAccountInfo.toString()).toString().toBoolean()
    }

    /**
     * Years.yearsBetween counts whole elapsed years, so one day before an 18th birthday yields 17,
     * and with a configured minimum of 18 the result is true. The minimum comes from the system
     * config and must parse as an integer.
     */
    private fun isMinor(dateOfBirth: LocalDate): Boolean {
        val currentDate = DateTimeHelper.currentDateTime(AppCore.timeOsFunctions).toLocalDate()
        val years = Years.yearsBetween(dateOfBirth, currentDate)
        val minimumAgeSpec = AppConfigManager.findByName(AppConfigConstKeys.SystemConfigKeys.AppMinimumAge.toString())
        val minimumAge = Years.years(minimumAgeSpec?.configValue!!.toInt())
        return years.isLessThan(minimumAge)
    }

    private fun showDatePicker() {
        val today = DateTimeHelper.currentDateTime(AppCore.timeOsFunctions)
        // With no date picked yet, the picker starts at today minus the country's default offset
        // and opens on the year view.
        val date = dateOfBirth ?: today.toLocalDate().minus(AppCountryResolver.defaultDateOfBirthOffset())

        // The picker uses zero-based months while Joda's are one-based, so March (3) is passed as
        // 2; onDateSet adds the one back.
        val dpd = DatePickerDialog.newInstance(
            this, date.year,
            date.monthOfYear - 1, date.dayOfMonth
        )
        dpd.showYearPickerFirst(dateOfBirth == null)
        // Capping at today prevents a future birth date.
        dpd.setMaxDate(today.toCalendar(Locale.getDefault()))
        dpd.dismissOnPause(true)
        // Shown on the activity's fragment manager under a fixed tag.
        dpd.show((activity as TridentMainActivity).supportFragmentManager, "time_picker")
        dpd.setCancelText(R.string.cancel_UPPERCASE)
    }

    override fun onDateSet(dialog: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        setDateOfBirth(LocalDate(year, monthOfYear + 1, dayOfMonth))
    }

    private fun showGenderPicker() {
        val genderOptionProvider = GenderOptionProvider.buildGenderOptions(requireContext())
        // The callback copies the option's key into the name and text field and its id into the
        // code sent in the form.
        currentGenderDialog = StringPickerDialog.newInstance(genderOptionProvider, false, object : StringPickerAdapter.OnStringSelectedListener {
            override fun onStringSelected(selectedString: KeyCode) {
                selectedGenderName = selectedString.key
                selectedGenderCode = selectedString.id
                binding.edtGender.setText(selectedString.key)
                currentGenderDialog?.dismiss()
            }
        })
        currentGenderDialog?.show((activity as TridentMainActivity).supportFragmentManager, "string_picker")
    }

    private fun showCountryPicker() {
        val countryProvider = CountryRepository.getCountries(requireContext())
        currentCountryPickerDialog =
            CountryPickerDialog.newInstance(countryProvider, object : CountryPickerAdapter.OnCountrySelectedListener {
                override fun onCountrySelected(selectedString: KeyCode) {
                    selectedCountryName = selectedString.key
                    selectedCountryCode = selectedString.id
                    // Zip visibility is recomputed before validation is rebuilt, because the set
                    // of required fields depends on whether the zip-code country is chosen.
                    setZipCodeVisible(isZipCodeCountrySelected())
                    binding.edtPlaceOfBirth.setText(selectedString.key)
                    currentCountryPickerDialog?.dismiss()
                    setupInputValidation()
                }
            })


        currentCountryPickerDialog?.show((activity as TridentMainActivity).supportFragmentManager, "string_picker")

    }

    /**
     * Registers the result observer each time Next proceeds. LocalDate.toString gives a dashed
     * year-month-day string, which is reparsed and printed as the same eight digits without dashes
     * for the view model.
     */
    private fun checkMinorStatus() {
        libreAccountSignupViewModel.observeIsMinorEvent().observe(viewLifecycleOwner, isMinorObserver)
        val date = SimpleDateFormat("yyyy-MM-dd").parse(dateOfBirth?.toString())
        val dateInFormat = SimpleDateFormat("yyyyMMdd").format(date)
        libreAccountSignupViewModel.checkIfUserIsMinor(dateInFormat)
    }

    /**
     * A null date clears the field; otherwise the date is printed in Joda's short style with the
     * default locale, and the cursor moves to the end of the printed text.
     */
    private fun setDateOfBirth(date: LocalDate?) {
        dateOfBirth = date?.let {
            val localDate = it
            val dtfOutput: DateTimeFormatter = DateTimeFormat.shortDate() // autoselect format
            binding.edtDateOfBirth.setText(dtfOutput.withLocale(null).print(localDate))
            binding.edtDateOfBirth.setSelection(dtfOutput.withLocale(null).print(localDate).length)
            localDate
        }

        if (date == null) {
            binding.edtDateOfBirth.setText(null)
        }
    }

    /**
     * Order of checks: the keyboard is hidden, the zip code is validated only when its field
     * applies, then an underage warning appears whose OK still runs the view model's check and
     * whose Cancel stops.
     */
    private fun setupDobNextButton() {
        binding.btnDOBNext.setOnClickListener {
            hideKeyboard()
            if (isExtraAccountInfoRequired() && isZipCodeCountrySelected()) {
                if (!isZipCodeValid()) {
                    return@setOnClickListener
                }
            }
            dateOfBirth?.let {
                if (isMinor(it)) {
                    requireContext().showDialog {
                        setMessage(getString(R.string.tooYoungWarningMessage))
                        setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                            dialog.dismiss()
                            checkMinorStatus()
                        }
                        setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    }
                } else {
                    checkMinorStatus()
                }
            }
        }
    }

    /**
     * Each field's text stream is mapped through TextChecks.isInputValid, and the combined Boolean
     * sets the Next button's enabled state. The zip-code country needs six fields, extra info
     * alone needs five, and otherwise three are needed. RxTextView emits the current text on
     * subscribe, so the button state is set at once.
     */
    private fun setupInputValidation() {
        val firstNameObservable = RxTextView.textChanges(binding.edtFirstName).map(TextChecks::isInputValid)
        val lastNameObservable = RxTextView.textChanges(binding.edtLastName).map(TextChecks::isInputValid)
        val dobObservable = RxTextView.textChanges(binding.edtDateOfBirth).map(TextChecks::isInputValid)
        val genderObservable = RxTextView.textChanges(binding.edtGender).map(TextChecks::isInputValid)
        val placeOfBirthObservable = RxTextView.textChanges(binding.edtPlaceOfBirth).map(TextChecks::isInputValid)
        val zipCodeCountryObservable = RxTextView.textChanges(binding.edtZipCode).map(TextChecks::isInputValid)

        var inputFieldsObservable: Disposable? = null

        if (isExtraAccountInfoRequired() && isZipCodeCountrySelected()) {
            inputFieldsObservable =
                ObservableLogic.allTrue(*arrayOf(firstNameObservable, lastNameObservable, dobObservable, genderObservable, placeOfBirthObservable, zipCodeCountryObservable))
                    .compose(RxLifecycleAndroid.bindView(binding.btnDOBNext))
                    .subscribe {
                        binding.btnDOBNext.isEnabled = it
                    }
        } else if (isExtraAccountInfoRequired()) {
            inputFieldsObservable =
                ObservableLogic.allTrue(*arrayOf(firstNameObservable, lastNameObservable, dobObservable, genderObservable, placeOfBirthObservable))
                    .compose(RxLifecycleAndroid.bindView(binding.btnDOBNext))
                    .subscribe {
                        binding.btnDOBNext.isEnabled = it
                    }
        } else {
            inputFieldsObservable =
                ObservableLogic.allTrue(*arrayOf(firstNameObservable, lastNameObservable, dobObservable))
                    .compose(RxLifecycleAndroid.bindView(binding.btnDOBNext))
                    .subscribe {
                        binding.btnDOBNext.isEnabled = it
                    }
        }

        // The previous subscription is disposed only after the new one exists, so two never stay
        // active.
        userDetailsDisposable?.dispose()
        userDetailsDisposable = inputFieldsObservable

        "userDetailsDisposable::>" + (userDetailsDisposable != null)
    }

    /**
     * Validates with the application context; on failure the field takes focus and shows the
     * validator's message, and on success any earlier error is cleared.
     */
    private fun isZipCodeValid(): Boolean {
        val isValid: Boolean
        val zipCode = binding.edtZipCode.text.toString()
        val zipCodeValidatorResult = InputValidator.validateZipCode(zipCode, tridentMainViewModel.getApplication<android.app.Application>().baseContext)
        if (zipCodeValidatorResult is InputValidator.ValidationResult.Invalid) {
            isValid = false
            binding.edtZipCode.requestFocus()
            binding.edtZipCode.error = zipCodeValidatorResult.getErrorMsg()
        } else {
            binding.edtZipCode.error = null
            isValid = true
        }
        return isValid
    }

    /**
     * Runs on every view creation, so the analytics event is logged again each time the screen is
     * rebuilt, and zip visibility reflects any country kept from before.
     */
    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.createNewAccountText, R.drawable.ic_arrow_back)
        setupDateOfBirthField()
        setupPlaceOfBirthField()
        setupGenderField()
        setupInputValidation()
        setupDobNextButton()
        setZipCodeVisible(isZipCodeCountrySelected())
        val event: String = AnalyticsKeys.MissingLink.AccountCreation.key
        val values: Bundle = Bundle()
        values.putString("create_an_account_type", "LibreView")
        ServiceDirectory.INSTANCE.analyticsManager.event(event, values)
    }

    /**
     * Both the toolbar arrow and system back go through the view model's agreements navigation
     * instead of a plain back-stack pop.
     */
    private fun processBackPressed() {
        libreAccountSignupViewModel.processAgreementsNavigation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle, so it intercepts back only while the
        // fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this) { processBackPressed() }
    }

    /**
     * Disposes any validation subscription still active when the fragment itself is destroyed.
     */
    override fun onDestroy() {
        userDetailsDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        super.onDestroy()
    }
}
