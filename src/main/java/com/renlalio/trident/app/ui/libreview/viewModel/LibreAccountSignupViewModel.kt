/*
 * Drives account sign-up for adult and minor users and routes the user through country
 * confirmation, agreements, tutorial or sensor-results screens. Navigation is done by writing
 * targets and stages into the account, agreements and startup managers. The screen is told what
 * happened through LiveData events, each wrapped in Event. Sign-up runs a flow from the
 * registration handler on the IO dispatcher and turns each emitted state into a UI state. A
 * name-and-birthdate form must be submitted before either register call, because both read it.
 * Analytics and app error events are sent along the way.
 */
package com.renlalio.trident.app.ui.libreview.viewModel

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.database.managers.DataRetentionManager
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.LibreAccountSignupHandler
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.data.MinorAccountHandler
import com.renlalio.trident.app.ui.libreview.data.form.AccountDetailsForm
import com.renlalio.trident.app.ui.libreview.data.form.AdultRegistrationForm
import com.renlalio.trident.app.ui.libreview.data.form.ChildRegistrationForm
import com.renlalio.trident.app.ui.libreview.data.form.FullRegistrationForm
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R

import startup.StartUpManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.glucose2.ErrorCategory
import events.AppErrorEvent

/**
 * The handlers and managers default to instances from Bootstrapper, so callers can pass other
 * instances in their place.
 */
class LibreAccountSignupViewModel(
    private val registrationHandler: LibreAccountSignupHandler = Bootstrapper.createAccountSignupHandler,
    private val minorAccountHandler: MinorAccountHandler = Bootstrapper.minorAccountSignupHandler,
    private val libreAccountManager: LibreAccountManager = Bootstrapper.getLibreAccountManager(),
    private val agreementsManager: AgreementsManager = Bootstrapper.getAgreementsManager()
) : ViewModel() {
    /**
     * Set only by submitNameAndBirthdateForm. Calling registerAdultAccount or registerMinorAccount
     * before it throws UninitializedPropertyAccessException, because this is lateinit.
     */
    private lateinit var nameAndBirthdateForm: AccountDetailsForm

    private val serviceDirectory = ServiceDirectory.INSTANCE

    /**
     * Carries country-confirmation and sign-in routing states. It holds plain states rather than
     * Event wrappers, unlike the other streams here.
     */
    private val confirmCountryLiveEvent = LiveEvent<ConfirmCountryState>()

    /**
     * Uses setValue, so it must run on the main thread. The name is read fresh from preferences
     * each time.
     */
    private fun postConfirmCountry() {
        val country = localizedCountryName
        confirmCountryLiveEvent.value = ConfirmCountryState.CountryDisplay(country)
    }

    private fun navigateToCountryConfirmation() {
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateCountryConfirmation)
    }

    /**
     * The adult and minor streams mirror each other, so that adult and minor screens can observe
     * only their own outcomes.
     */
    private val adultRegistrationEvent = MutableLiveData<Event<AdultRegistrationState>>()

    private val minorRegistrationEvent = MutableLiveData<Event<MinorRegistrationState>>()

    private val isMinorEvent = MutableLiveData<Event<MinorCheckState>>()

    /**
     * Runs after a successful sign-up and copies the agreement answers held by the account manager
     * into the agreements manager.
     */
    private fun finishRegistrationSetup() {
        libreAccountManager.apply {
            isDeletePending = false
        }
        agreementsManager.apply {
            termsOfUseAgreementUpdate = false
            // The privacy notice update flag is cleared only for accounts whose setup is not yet
            // complete. Completed setups keep any pending update.
            if (!libreAccountManager.isSetupComplete()) privacyNoticeAgreementUpdate = false
            libreAccountManager.apply{
                setCountryCode(countryCode)
            }
            setHasAcceptedHipaaIfEnabled(libreAccountManager.hipaaAgreedTo)
            hasAcceptedTermsOfUse = libreAccountManager.termsOfUseAgreedTo
            hasAcceptedPrivacyNotice = libreAccountManager.privacyNoticeAgreedTo
            phoneWarningsUpdate = false
        }
        // Marking the account signed in comes last, after the agreement flags are settled.
        // isAgreementsFlowRequired reads the signed-in state.
        libreAccountManager.apply {
            setSignedIn(true)
            setRegistrationFlag(true)
            logAccountAction("registerUser")
        }
    }

    /**
     * All three account flags are set together. They are true only when routing goes straight to
     * sensor results and false on every other path in processNextDestination.
     */
    private fun setAccountFlags(flag: Boolean) {
        libreAccountManager.apply {
            setAdultFlow(flag)
            setPhoneWarningsFlow(flag)
            setRegistrationComplete(flag)
        }
    }

    /**
     * Both names refer to shared objects, not per-ViewModel instances, so destinations set here
     * are seen app-wide.
     */
    private val startUpManager = StartUpManager
    private val tridentMainActivityManager = TridentMainActivityManager

    /**
     * Tells the create-account screen which next page to open, either the adult or minor form or
     * one of the agreement notices.
     */
    private val createNewAccountLiveEvent = MutableLiveData<Event<CreateNewAccountState>>()

    fun navigateToCreateNewAccount() {
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateCreateNewAccount)
    }

    /**
     * True only when HIPAA is enabled and the user is either not signed in, or signed in without
     * hasAcceptedHipaa being exactly true. A null acceptance counts as not accepted.
     */
    private fun isAgreementsFlowRequired(): Boolean = agreementsManager.isHipaaEnabled()
            && (!libreAccountManager.isSignedIn()
            || libreAccountManager.isSignedIn()
            && agreementsManager.hasAcceptedHipaa != true)

    /**
     * Recomputed on every read from the current country code in AppPreferences, so a changed
     * preference shows up at once.
     */
    val localizedCountryName: String
        get() {
            val countryCode = AppPreferences.countryCode
            return AppCountryResolver.resolveCountryName(serviceDirectory.application, countryCode)
        }

    /**
     * The same number is used as the event's string id and its numeric code, and the event is
     * always sent in the AppException category.
     */
    private fun sendErrorEvent(errorCode:Int){
        val event = AppErrorEvent(
            errorCode.toString(),
            errorCode,
            ErrorCategory.AppException.code(),
            true
        )
        EventBus.getInstance().sendEvent(event)
    }

    private fun sendSignupAnalytics(isSuccess:String, errorCode:String?){
        // The server's "-1" result is reported as error code 402
        val errorCode = if(errorCode=="-1"){
            "402"
        }else{
            errorCode
        }
        // A null errorCode is put into the bundle as is, so a success or a thrown exception
        // reports no error code.
        val params = Bundle()
        params.putString("module", "authentication")
        params.putString("action", "signup")
        params.putString("isSuccessful",
            isSuccess)
        params.putString("errorCode",
            errorCode)
        // A successful sign-up ties analytics to the stored user id. If the session store has no
        // id yet, the identify call is skipped.
        if (isSuccess == "TRUE" && LibreSessionStore.getUserId() != null) {
            LibreSessionStore.getUserId()?.let { ServiceDirectory.INSTANCE.analyticsManager.identify(it) }
        }

        ServiceDirectory.INSTANCE.analyticsManager.event(
            "signup_attempt",
            params
        )
    }

    /**
     * The observe methods expose the mutable streams as read-only LiveData, so only this class can
     * emit.
     */
    fun observeAdultRegistrationEvent(): LiveData<Event<AdultRegistrationState>> {
        return adultRegistrationEvent
    }

    fun observeConfirmCountryEvent(): LiveData<ConfirmCountryState> {
        return confirmCountryLiveEvent
    }

    fun observeCreateNewAccountEvent(): LiveData<Event<CreateNewAccountState>> {
        return createNewAccountLiveEvent
    }

    fun observeIsMinorEvent(): LiveData<Event<MinorCheckState>> {
        return isMinorEvent
    }

    fun observeMinorRegistrationEvent(): LiveData<Event<MinorRegistrationState>> {
        return minorRegistrationEvent
    }

    /**
     * Uses postValue, so it is callable from any thread.
     */
    fun emitMinorRegistrationReset() {
        minorRegistrationEvent.postValue(Event(MinorRegistrationState.MinorDismissed))
    }

    fun navigateToChildRegistration() {
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateChildRegistration)
    }

    /**
     * Clears registration flow state on the LibreAccountManager companion first, then tells both
     * adult and minor observers to reset.
     */
    fun resetRegistrationEvents() {
        LibreAccountManager.resetAllRegistrationFlows()
        adultRegistrationEvent.postValue(Event(AdultRegistrationState.AdultReset))
        minorRegistrationEvent.postValue(Event(MinorRegistrationState.MinorReset))
    }

    /**
     * Wipes the previous user's data before a new registration. Sensor, database, session and
     * account data are all cleared on the IO dispatcher.
     */
    fun processDeletePreviousUserData() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {

                Bootstrapper.appCore.terminateSensor()
                // commit() writes synchronously, so the zeroed sensor end time is stored before
                // the tables are purged.
                Bootstrapper.sharedPreferences.edit().putLong("SENSOR_ENDING_AT", 0L).commit()

                DataRetentionManager.purgeAllTables()

                LibreAccountManager.apply {
                    clearSessionData()
                    clearLibreData()
                }
                // getTextScale may return null, and the text scale is then left untouched.
                // Otherwise the stored value is applied again through SettingsManager.
                AppPreferences.getTextScale()?.apply {
                    SettingsManager.setTextScale(this.toFloat())
                }
                // postValue is required here because this block runs on an IO thread, where
                // setValue would throw.
                adultRegistrationEvent.postValue(Event(AdultRegistrationState.AdultClosed))
                minorRegistrationEvent.postValue(Event(MinorRegistrationState.MinorClosed))
            }
        }
    }

    /**
     * Chooses where to go after registration. Pending phone warnings win. Otherwise the app goes
     * home and shows either the tutorial or the sensor results. For example, an adult with setup
     * complete and no onboarding pending gets NavigateSensorResults, all account flags set to
     * true, and AdultSensorResults.
     */
    fun processNextDestination(isAdultFlow: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // This branch sends the user back into agreements at the phone-warnings notice and
                // clears the account flags.
                if (libreAccountManager.isPhoneWarningsPending) {
                    startUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigatePhoneWarningsNotice
                    libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateCreateNewAccountPhoneWarnings)
                    setAccountFlags(false)
                    if (isAdultFlow) {
                        adultRegistrationEvent.postValue(Event(AdultRegistrationState.AdultStartRequested))
                    } else {
                        minorRegistrationEvent.postValue(Event(MinorRegistrationState.MinorStartRequested))
                    }
                } else {
                    // PopGraph closes the account navigation graph, and the main activity stage is
                    // set to home before the destination is picked.
                    tridentMainActivityManager.setTridentMainActivityStage(TridentMainActivityManager.TridentMainActivityStage.NavigateHome)
                    libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.PopGraph)
                    // A user who has not finished setup always gets the tutorial. Only after setup
                    // does isOnboarding (a tour still pending) decide.
                    val tutorialRequired = if (libreAccountManager.isSetupComplete()) {
                        libreAccountManager.isOnboarding()
                    } else {
                        true
                    }
                    // The adult and minor branches differ only in which stream receives the
                    // outcome.
                    if (isAdultFlow) {
                        if (tutorialRequired) {
                            startUpManager.setDestination(StartUpManager.Destination.NavigateTutorialUnitOfMeasure)
                            setAccountFlags(false)
                            adultRegistrationEvent.postValue(Event(AdultRegistrationState.AdultTutorial))
                        } else {
                            startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
                            setAccountFlags(true)
                            adultRegistrationEvent.postValue(Event(AdultRegistrationState.AdultSensorResults))
                        }
                    } else {
                        if (tutorialRequired) {
                            startUpManager.setDestination(StartUpManager.Destination.NavigateTutorialUnitOfMeasure)
                            setAccountFlags(false)
                            minorRegistrationEvent.postValue(Event(MinorRegistrationState.MinorTutorial))
                        } else {
                            startUpManager.setDestination(StartUpManager.Destination.NavigateSensorResults)
                            setAccountFlags(true)
                           minorRegistrationEvent.postValue(Event(MinorRegistrationState.MinorSensorResults))
                        }
                    }
                }
            }
        }
    }

    fun setRegistrationFlag(flag: Boolean) {
        libreAccountManager.setRegistrationFlag(flag)
    }

    /**
     * Uses setValue, so it must be called on the main thread. Compare emitMinorRegistrationReset,
     * which posts.
     */
    fun emitAdultRegistrationDismissed() {
        adultRegistrationEvent.value = Event(AdultRegistrationState.AdultDismissed)
    }

    fun navigateToAdultRegistration() {
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateAdultRegistration)
    }

    /**
     * If the country is already confirmed, the app goes to the landing screen. Any value other
     * than true takes the sign-in path, which also sets the sign-in navigation target.
     */
    fun handleSignInRouting() {
        val isCountryConfirmed = libreAccountManager.isCountryConfirmed
        if (isCountryConfirmed == true) {
            startUpManager.setDestination(StartUpManager.Destination.LandingScreen)
            confirmCountryLiveEvent.value = ConfirmCountryState.AlreadySignedIn
        } else {
            startUpManager.setDestination(StartUpManager.Destination.NavigateAccount)
            libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateSignIn)
            confirmCountryLiveEvent.value = ConfirmCountryState.SignInRequired
        }
    }

    /**
     * Picks the first agreement page. In account creation, HIPAA comes first when required, then
     * the research notice if enabled, else the privacy notice. Outside account creation it goes
     * straight to phone warnings. For example, with HIPAA disabled and research enabled, the stage
     * becomes NavigateResearchNotice.
     */
    fun processAgreementsNavigation() {
        startUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.PopGraph)
        if (libreAccountManager.isAccountCreationFlow) {
            if (isAgreementsFlowRequired()) {
                agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateHIPAANotice
                createNewAccountLiveEvent.value = Event(CreateNewAccountState.HIPAANoticeRequested)
            } else {
                if (libreAccountManager.isResearchNoticeEnabled()) {
                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateResearchNotice
                    createNewAccountLiveEvent.value = Event(CreateNewAccountState.ResearchNoticeRequested)
                } else {
                    agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigatePrivacyNotice
                    createNewAccountLiveEvent.value = Event(CreateNewAccountState.PrivacyNoticeRequested)
                }
            }
        } else {
            agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigatePhoneWarningsNotice
            createNewAccountLiveEvent.value = Event(CreateNewAccountState.PhoneWarningsRequested)
        }
    }

    /**
     * After the country is confirmed, the agreements flow starts at the terms of use notice.
     */
    fun onConfirmCountryClick() {
        viewModelScope.launch {
            // The state is posted rather than set because this block runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                startUpManager.setDestination(StartUpManager.Destination.NavigateAgreements)
                libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.PopGraph)
                agreementsManager.agreementsStage = AgreementsManager.AgreementStage.NavigateTermsOfUseNotice
                confirmCountryLiveEvent.postValue(ConfirmCountryState.CountryConfirmed)
            }
        }
    }

    /**
     * Merges the stored name and birthdate form with the adult credentials into one
     * FullRegistrationForm and starts sign-up. The outcome arrives on adultRegistrationEvent.
     */
    fun registerAdultAccount(adultRegistrationForm: AdultRegistrationForm) {
        val firstname = nameAndBirthdateForm.firstName
        val lastname = nameAndBirthdateForm.lastName
        val emailAddress = adultRegistrationForm.email
        val password = adultRegistrationForm.password
        val dateOfBirth = nameAndBirthdateForm.birthDate
        val countryCode = AppPreferences.countryCode
        val hasResearchConsent = adultRegistrationForm.contactOptIn
        val genderAndPlaceOfBirth = nameAndBirthdateForm.genderDetails

        // Arguments are positional, so their order must match the FullRegistrationForm
        // constructor. The two nulls take the guardian name slots that the minor flow fills.
        val accountDetails = FullRegistrationForm(
            firstname,
            lastname,
            null,
            null,
            password,
            emailAddress,
            dateOfBirth,
            countryCode,
            hasResearchConsent,
            genderAndPlaceOfBirth
            )

        // flowOn moves only the upstream register work to IO. onEach and catch run in
        // viewModelScope on the main dispatcher, which is why setValue is allowed inside them.
        registrationHandler
            .register(accountDetails)
            .flowOn(Dispatchers.IO)
            .onEach { // Update the UI each time the signup state changes
                when (it) {
                    LibreAccountSignupHandler.SignupState.Loading -> adultRegistrationEvent.value = Event(AdultRegistrationState.AdultLoading)
                    is LibreAccountSignupHandler.SignupState.Error -> when{
                        // Status 411 sends app error 1405 and analytics code "405", and keeps the
                        // server's own message.
                        it.statusCode == 411 -> {
                            sendErrorEvent(errorCode = 1405)
                            sendSignupAnalytics(isSuccess = "FALSE", errorCode = "405")
                            adultRegistrationEvent.value = Event(AdultRegistrationState.AdultError(it.errorMessage, it.statusCode))
                        }
                        // Status 13 also logs an app_error event with a fixed reason and replaces
                        // the server message with a localized string.
                        it.statusCode == 13 -> {
                            sendSignupAnalytics(isSuccess = "FALSE", errorCode = "431")
                            sendErrorEvent(errorCode = 1431)
                            val errorCodeData = Bundle()
                            errorCodeData.putString("app_error_reason", "ns_duplicate_professional_account")
                            ServiceDirectory.INSTANCE.analyticsManager.logEvent("app_error",errorCodeData)
                            val resId = serviceDirectory.application.getString(R.string.professionalAccountAlreadyRegisteredErrorMessage)
                            adultRegistrationEvent.value = Event(AdultRegistrationState.AdultError(resId, it.statusCode))
                        }
                        it.statusCode == 12 -> {
                            sendErrorEvent(errorCode = 1430)
                            sendSignupAnalytics(isSuccess = "FALSE", errorCode = "430")
                            val resId = serviceDirectory.application.getString(R.string.accountAlreadyRegisteredErrorMessage)
                            adultRegistrationEvent.value = Event(AdultRegistrationState.AdultError(resId, it.statusCode))
                        }
                        else -> {
                            // For any other status, the raw status code is reported to analytics
                            // and no app error event is sent.
                            sendSignupAnalytics(isSuccess = "FALSE", errorCode = it.statusCode.toString())
                            adultRegistrationEvent.value = Event(AdultRegistrationState.AdultError(it.errorMessage, it.statusCode))
                        }
                    }
                    is LibreAccountSignupHandler.SignupState.Success -> {
                        sendSignupAnalytics(isSuccess = "TRUE", errorCode = null)
                        LibreSessionStore.getUserId()?.let { ServiceDirectory.INSTANCE.analyticsManager.identify(it) }
                        ServiceDirectory.INSTANCE.analyticsManager.property("logged_in","TRUE")
                        val sharedPreferences = AppPreferences.AppPreferencesBuilder().build()
                        sharedPreferences.edit().putString("analyticsFlowType",
                            "newUser").apply()
                        // Runs before AdultSuccess is emitted, so observers reacting to success
                        // find the account already marked signed in and registered.
                        finishRegistrationSetup()
                        adultRegistrationEvent.value = Event(AdultRegistrationState.AdultSuccess)

                    }
                }
            }.onCompletion {
            }.catch {
                // This catches exceptions from register and from the onEach handler above it. They
                // are reported with status -1 and the exception message, or an empty string when
                // it has none.
                sendSignupAnalytics(isSuccess = "FALSE", errorCode = null)
                adultRegistrationEvent.value = Event(AdultRegistrationState.AdultError(it.message.orEmpty(), -1))
            }
            .launchIn(viewModelScope) // Launch in our viewModelScope
    }

    /**
     * Same flow as registerAdultAccount, with the guardian's names added and results sent to
     * minorRegistrationEvent.
     */
    fun registerMinorAccount(childRegistrationForm: ChildRegistrationForm) {
        val firstname = nameAndBirthdateForm.firstName
        val lastname = nameAndBirthdateForm.lastName
        val guardianFirstName = childRegistrationForm.parentFirstName
        val guardianLastName = childRegistrationForm.parentLastName
        val emailAddress = childRegistrationForm.email
        val password = childRegistrationForm.password
        val dateOfBirth = nameAndBirthdateForm.birthDate
        val countryCode = AppPreferences.countryCode
        val hasResearchConsent = childRegistrationForm.contactOptIn
        val genderAndPlaceOfBirth = nameAndBirthdateForm.genderDetails

        // Here guardianFirstName and guardianLastName fill the slots that are null in the adult
        // form.
        val accountDetails = FullRegistrationForm(
            firstname,
            lastname,
            guardianFirstName,
            guardianLastName,
            password,
            emailAddress,
            dateOfBirth,
            countryCode,
            hasResearchConsent,
            genderAndPlaceOfBirth
            )

        registrationHandler
            .register(accountDetails)
            .flowOn(Dispatchers.IO)
            .onEach { // Update the UI each time the signup state changes
                when (it) {
                    LibreAccountSignupHandler.SignupState.Loading -> minorRegistrationEvent.value = Event(MinorRegistrationState.MinorLoading)
                    is LibreAccountSignupHandler.SignupState.Error -> when{
                        // Only statuses 13 and 12 have special handling in this flow, and neither
                        // sends an app error event. Status 411, for example, falls to the default
                        // branch with analytics code "411".
                        it.statusCode == 13 -> {
                            sendSignupAnalytics(isSuccess = "FALSE", errorCode = "431")
                            val resId = serviceDirectory.application.getString(R.string.professionalAccountAlreadyRegisteredErrorMessage)
                            minorRegistrationEvent.value = Event(MinorRegistrationState.MinorError(resId, it.statusCode))
                        }
                        it.statusCode == 12 -> {
                            sendSignupAnalytics(isSuccess = "FALSE", errorCode = "430")
                            val resId = serviceDirectory.application.getString(R.string.accountAlreadyRegisteredErrorMessage)
                            minorRegistrationEvent.value = Event(MinorRegistrationState.MinorError(resId, it.statusCode))
                        }
                        else -> {
                            // Reports the raw status to analytics and passes the server message
                            // through unchanged.
                            sendSignupAnalytics(isSuccess = "FALSE", errorCode = it.statusCode.toString())
                            minorRegistrationEvent.value = Event(MinorRegistrationState.MinorError(it.errorMessage, it.statusCode))
                        }
                    }
                    is LibreAccountSignupHandler.SignupState.Success -> {
                        LibreSessionStore.getUserId()?.let { ServiceDirectory.INSTANCE.analyticsManager.identify(it) }
                        sendSignupAnalytics(isSuccess = "TRUE", errorCode = null)
                        ServiceDirectory.INSTANCE.analyticsManager.property("logged_in","TRUE")
                        finishRegistrationSetup()
                        minorRegistrationEvent.value = Event(MinorRegistrationState.MinorSuccess)
                        val sharedPreferences = AppPreferences.AppPreferencesBuilder().build()
                        sharedPreferences.edit().putString("analyticsFlowType",
                            "newUser").apply()
                    }
                }
            }.onCompletion {
            }.catch {
                sendSignupAnalytics(isSuccess = "FALSE", errorCode = null)
                minorRegistrationEvent.value = Event(MinorRegistrationState.MinorError(it.message.orEmpty(), -1))
            }
            .launchIn(viewModelScope) // Launch in our viewModelScope
    }

    /**
     * Keeps the form for the later register call and uses the form's own isMinor flag to pick the
     * adult or minor page.
     */
    fun submitNameAndBirthdateForm(nameAndBirthDateForm: AccountDetailsForm) {
        nameAndBirthdateForm = nameAndBirthDateForm
        if (nameAndBirthDateForm.isMinor) {
            createNewAccountLiveEvent.value = Event(CreateNewAccountState.MinorAccountRequested)
        } else {
            createNewAccountLiveEvent.value = Event(CreateNewAccountState.AdultAccountRequested)
        }
    }

    fun navigateToCompatibleSensor() {
        libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateCompatibleSensor)
        confirmCountryLiveEvent.value = ConfirmCountryState.CompatibleSensor
    }

    /**
     * Asks the minor account handler whether the birth date belongs to a minor. Each handler state
     * is mapped to a matching MinorCheckState, with the network work on IO and the emits on the
     * main thread.
     */
    fun checkIfUserIsMinor(dateOfBirth: String) {
        minorAccountHandler
            .checkIfMinor(dateOfBirth)
            .flowOn(Dispatchers.IO)
            .onEach {
                when (it) {
                    MinorAccountHandler.MinorCheckState.Loading -> {
                        isMinorEvent.value = Event(MinorCheckState.MinorCheckLoading)
                    }
                    is MinorAccountHandler.MinorCheckState.Error -> {
                        isMinorEvent.value = Event(MinorCheckState.MinorCheckError(it.errorMessage))
                    }
                    is MinorAccountHandler.MinorCheckState.Success -> {
                        isMinorEvent.value = Event(MinorCheckState.MinorChecked(it.isMinor))
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Moves country confirmation forward one step per call, based on the current navigation
     * target. For example, after navigateToCompatibleSensor a first call sets the target to
     * NavigateCountryConfirmation, and a second call posts CountryDisplay with the localized name.
     */
    fun processCountryConfirmation() {
        when (libreAccountManager.getNavigationTarget()) {
            LibreAccountManager.NavigationTarget.NavigateCompatibleSensor -> navigateToCountryConfirmation()
            LibreAccountManager.NavigationTarget.NavigateCountryConfirmation -> postConfirmCountry()
            else -> {
                // Any other target starts the sequence. It points startup at the account flow,
                // targets country confirmation, and pops the agreements graph.
                startUpManager.setDestination(StartUpManager.Destination.NavigateAccount)
                libreAccountManager.setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateCountryConfirmation)
                agreementsManager.agreementsStage = AgreementsManager.AgreementStage.PopGraph
            }
        }
    }

    /**
     * The outcomes posted to adult screens, from processNextDestination, resetRegistrationEvents,
     * processDeletePreviousUserData and registerAdultAccount. AdultError carries the message text
     * and the status code, or -1 for a thrown exception.
     */
    sealed class AdultRegistrationState {
        object AdultDismissed : AdultRegistrationState()
        object AdultReset : AdultRegistrationState()
        object AdultClosed : AdultRegistrationState()
        object AdultStartRequested : AdultRegistrationState()
        object AdultSensorResults : AdultRegistrationState()
        object AdultTutorial : AdultRegistrationState()
        class AdultError(val errorInfo: String, val statusCode: Int) : AdultRegistrationState()
        object AdultLoading : AdultRegistrationState()
        object AdultSuccess : AdultRegistrationState()
    }

    /**
     * The minor counterpart of AdultRegistrationState, emitted from the same places, with results
     * from registerMinorAccount.
     */
    sealed class MinorRegistrationState {
        object MinorDismissed : MinorRegistrationState()
        object MinorReset : MinorRegistrationState()
        object MinorClosed : MinorRegistrationState()
        object MinorStartRequested : MinorRegistrationState()
        object MinorSensorResults : MinorRegistrationState()
        object MinorTutorial : MinorRegistrationState()
        class MinorError(val errorInfo: String, val statusCode: Int) : MinorRegistrationState()
        object MinorLoading : MinorRegistrationState()
        object MinorSuccess : MinorRegistrationState()
    }

    /**
     * Emitted by handleSignInRouting, onConfirmCountryClick, navigateToCompatibleSensor and
     * postConfirmCountry. CountryDisplay carries the localized country name.
     */
    sealed class ConfirmCountryState {
        object CompatibleSensor : ConfirmCountryState()
        object AlreadySignedIn : ConfirmCountryState()
        object CountryPending : ConfirmCountryState()
        object SignInRequired : ConfirmCountryState()
        object CountryConfirmed : ConfirmCountryState()
        object CountryDeclined : ConfirmCountryState()
        class CountryDisplay(val country: String) : ConfirmCountryState()
    }

    /**
     * Emitted by submitNameAndBirthdateForm for the form choice and by processAgreementsNavigation
     * for the first agreement page.
     */
    sealed class CreateNewAccountState {
        object AdultAccountRequested : CreateNewAccountState()
        object MinorAccountRequested : CreateNewAccountState()
        object HIPAANoticeRequested : CreateNewAccountState()
        object PhoneWarningsRequested : CreateNewAccountState()
        object PrivacyNoticeRequested : CreateNewAccountState()
        object ResearchNoticeRequested : CreateNewAccountState()
    }

    /**
     * The UI form of the minor account handler's states. MinorChecked carries the handler's
     * isMinor result.
     */
    sealed class MinorCheckState {
        class MinorChecked(val isMinor: Boolean) : MinorCheckState()
        object MinorCheckLoading : MinorCheckState()
        class MinorCheckError(val errorMessage: String) : MinorCheckState()
    }
}
