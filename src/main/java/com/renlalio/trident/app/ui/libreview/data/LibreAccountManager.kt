package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.activities.DrawerUsernameFetcher
import com.renlalio.trident.app.database.DataRetentionSettings
import com.renlalio.trident.app.database.managers.UserEntityManager
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraJson
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.AppPreferences
import com.google.gson.Gson
import kotlin.random.Random

/** The user's LibreView account as the phone keeps it. */
object LibreAccountManager {

    private const val PREFKEY_ACCOUNT_CONSENT = "PREFKEY_LIBREVIEW_ACCOUNT_CONSENT"
    private const val PREFKEY_ACCOUNT_SETUP = "PREFKEY_LIBREVIEW_ACCOUNT_SETUP"
    private const val PREFKEY_ACCOUNTLESS_SETUP = "PREFKEY_ACCOUNTLESS_SETUP"
    private const val PREFKEY_ACCOUNTLESS_USER = "PREFKEY_ACCOUNTLESS_USER"
    private const val PREFKEY_ACCOUNTLESS_RECEIVER_ID = "PREFKEY_ACCOUNTLESS_RECEIVER_ID"
    private const val PREFKEY_AGREEMENTS_ACCEPTED = "PREFKEY_AGREEMENTS_ACCEPTED"
    private const val PREFKEY_UNIT_OF_MEASURE_ONBOARDING = "PREFKEY_UNIT_OF_MEASURE_ONBOARDING"
    private const val PREFKEY_GLUCOSE_ONBOARDING = "PREFKEY_GLUCOSE_ONBOARDING"
    private const val PREFKEY_ALARMS_ONBOARDING = "PREFKEY_ALARMS_ONBOARDING"
    private const val PREFKEY_ACCOUNT = "PREFKEY_LIBREVIEW_ACCOUNT"

    /** The signed-in account, kept in the preferences as JSON so that it is there again when the app's process starts anew. */
    @get:JvmName("loadAccount")
    private var account: LibreAccount? = null
        get() = field ?: prefs().getString(PREFKEY_ACCOUNT, null)
            ?.let { NumeraJson.gson.fromJson(it, LibreAccount::class.java) }.also { field = it }
        set(value) {
            field = value
            prefs().edit().putString(PREFKEY_ACCOUNT, value?.let { NumeraJson.gson.toJson(it) }).apply()
        }

    /** Stores the account as it is now, after a change made on it in place. */
    fun storeAccount() {
        account?.let { account = it }
    }

    /** The account the user signed in with, or null. */
    fun getAccount(): LibreAccount? = account

    /** The account in use on this phone, or null. */
    fun getActiveAccount(): LibreAccount? = account

    fun currentAccount(): LibreAccount? = account

    fun getLibreAccount(): LibreAccount? = account

    /** The id under which this phone sends the account's readings, as last stored. */
    fun getReceiverIdState(): String? = prefs().getString("PREFKEY_RECEIVER_ID", null)

    fun setReceiverId(receiverId: String?) {
        prefs().edit().putString("PREFKEY_RECEIVER_ID", receiverId).apply()
        updateAppCoreReceiverId()
    }

    /** The receiver id of a user without an account: made once on this phone, then kept. */
    private fun getAccountlessReceiverId(): String =
        prefs().getString(PREFKEY_ACCOUNTLESS_RECEIVER_ID, null)
            ?: Random.nextInt(1, Int.MAX_VALUE).toString()
                .also { prefs().edit().putString(PREFKEY_ACCOUNTLESS_RECEIVER_ID, it).apply() }

    /** Gives AppCore the receiver id in use: the accountless user's, else the account's ("0" without one). */
    fun updateAppCoreReceiverId() {
        AppCore.setReceiverID((if (isAccountlessUser()) getAccountlessReceiverId() else getReceiverIdState()) ?: "0")
    }

    /** The signed-in account's email, or null when no account is stored. */
    var email: String?
        get() = account?.email
        set(value) {
            account?.email = value
            storeAccount()
        }

    val accountId: String?
        get() = account?.accountId

    fun setAccountId(accountId: String?) {
        account?.accountId = accountId
        storeAccount()
    }

    /** True while the account holds a session token. */
    fun isLoggedIn(): Boolean = account?.userToken != null

    /** True when the phone is linked to an account. */
    fun isAccountLinked(): Boolean = account != null

    /**
     * True while a user who set the app up without an account, and is not signed in, comes to the
     * account screens: an account is then required, and they lead straight to account creation.
     */
    fun isAccountlessSignedOut(): Boolean = isAccountlessUser() && !isSignedIn()

    /** True while readings older than the retention period are cleared. */
    fun isHistoricReadingsCleanupEnabled(): Boolean = DataRetentionSettings.isRetentionEnabled()

    /** True while nobody is signed in, so the drawer offers sign-in. */
    fun isSignInRequired(): Boolean = !isLoggedIn()

    /** Stores whether the user consented to the account's (real-world evidence) data use. */
    fun updateAccountConsent(consented: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_ACCOUNT_CONSENT, consented).apply()
    }

    /** Records whether the user chose to set the app up with an account (the create-an-account step). */
    fun setLibreAccountSetup(complete: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_ACCOUNT_SETUP, complete).apply()
    }

    /** Marks setup as finished (or not) for a user without an account. */
    fun setAccountlessSetup(complete: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_ACCOUNTLESS_SETUP, complete).apply()
    }

    /** True once the user chose to set the app up with an account. */
    fun isAccountSetUp(): Boolean = Bootstrapper.sharedPreferences.getBoolean(PREFKEY_ACCOUNT_SETUP, false)

    /** True once the upload server has reported that the account's sensors move to this app (status 20). */
    fun isTransitionRequired(): Boolean = Bootstrapper.sharedPreferences.getLong("STATUS_TWENTY_PREF", 0L) != 0L

    /** The account's domain data as the server sent it at sign-in; null without an account or domain data. */
    fun getDomainData(): DomainData? =
        account?.domainData?.let { Gson().fromJson(it, DomainData::class.java) }

    /**
     * True once setup has been finished. Choosing to set up with an account (setLibreAccountSetup)
     * is not finishing it; only the finished setup of a user without an account is recorded.
     */
    fun isSetupComplete(): Boolean = isAccountlessSetupComplete()

    /** Records whether the user has accepted the current agreements. */
    fun setAgreementsAccepted(accepted: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_AGREEMENTS_ACCEPTED, accepted).apply()
    }

    fun setAccountLessUser(accountless: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_ACCOUNTLESS_USER, accountless).apply()
        updateAppCoreReceiverId()
    }

    /** True when the user uses the app without an account. */
    fun isAccountlessUser(): Boolean = Bootstrapper.sharedPreferences.getBoolean(PREFKEY_ACCOUNTLESS_USER, false)

    fun isAccountless(): Boolean = isAccountlessUser()

    /** Whether the app tour, alarms tour and sensor tour are hidden or are to be shown again. */
    fun setHideTour(hide: Boolean) = setFlag("PREFKEY_HIDE_TOUR", hide)

    fun setShowTour(show: Boolean) = setFlag("PREFKEY_SHOW_TOUR", show)

    fun setShowAlarmsTour(show: Boolean) = setFlag("PREFKEY_SHOW_ALARMS_TOUR", show)

    fun setShowSensorTour(show: Boolean) = setFlag("PREFKEY_SHOW_SENSOR_TOUR", show)

    /** Whether the unit-of-measure tour is still to run as part of onboarding. */
    fun setUnitOfMeasureOnboarding(onboarding: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_UNIT_OF_MEASURE_ONBOARDING, onboarding).apply()
    }

    /** Whether the glucose reading tour is still to run as part of onboarding. */
    fun setGlucoseOnboarding(onboarding: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_GLUCOSE_ONBOARDING, onboarding).apply()
    }

    /** Whether the alarms tour is still to run as part of onboarding. */
    fun setAlarmsOnboarding(onboarding: Boolean) {
        Bootstrapper.sharedPreferences.edit().putBoolean(PREFKEY_ALARMS_ONBOARDING, onboarding).apply()
    }

    /** True while any onboarding tour is still to run. */
    fun isOnboarding(): Boolean = Bootstrapper.sharedPreferences.let {
        it.getBoolean(PREFKEY_UNIT_OF_MEASURE_ONBOARDING, false) ||
            it.getBoolean(PREFKEY_GLUCOSE_ONBOARDING, false) ||
            it.getBoolean(PREFKEY_ALARMS_ONBOARDING, false)
    }

    /** The onboarding tours still to run, as refreshState last read them. */
    private var glucoseTourPending = false
    private var alarmsTourPending = false

    /** Reads which onboarding tours are still to run, for shouldShowGlucoseReading and shouldShowAlarms. */
    fun refreshState() {
        glucoseTourPending = Bootstrapper.sharedPreferences.getBoolean(PREFKEY_GLUCOSE_ONBOARDING, false)
        alarmsTourPending = Bootstrapper.sharedPreferences.getBoolean(PREFKEY_ALARMS_ONBOARDING, false)
    }

    /** True when the glucose reading tour is still to run. */
    fun shouldShowGlucoseReading(): Boolean = glucoseTourPending

    /** True when the alarms tour is still to run. */
    fun shouldShowAlarms(): Boolean = alarmsTourPending

    /** The account screen the start-up flow resumes at. */
    enum class NavigationTarget {
        NavigateSignIn,
        NavigateCountryConfirmation,
        NavigateCreateNewAccount,
        NavigateOSCompatibilityGetStarted,
        NavigateOSCompatibilitySignIn,
        NavigateAdultRegistration,
        NavigateChildRegistration,
        NavigateCompatibleSensor,
        NavigateCreateNewAccountPhoneWarnings,
        PopGraph
    }

    private const val PREFKEY_NAVIGATION_TARGET = "PREFKEY_LIBREVIEW_NAVIGATION_TARGET"
    private const val PREFKEY_NAVIGATION_PENDING = "PREFKEY_LIBREVIEW_NAVIGATION_PENDING"
    private const val PREFKEY_SIGNED_IN = "PREFKEY_LIBREVIEW_SIGNED_IN"
    private const val PREFKEY_SIGN_IN_RESULT = "PREFKEY_LIBREVIEW_SIGN_IN_RESULT"
    private const val PREFKEY_STARTED_FROM_SIGN_IN = "PREFKEY_LIBREVIEW_STARTED_FROM_SIGN_IN"
    private const val PREFKEY_ONBOARDING_COMPLETE = "PREFKEY_ONBOARDING_COMPLETE"
    private const val PREFKEY_SENSOR_PAIRING_PENDING = "PREFKEY_SENSOR_PAIRING_PENDING"
    private const val PREFKEY_LOGIN_INFO = "PREFKEY_LIBREVIEW_LOGIN_INFO"
    private const val PREFKEY_TERMS_ON_DEVICE = "PREFKEY_TERMS_ACCEPTED_ON_DEVICE"
    private const val PREFKEY_PRIVACY_ON_DEVICE = "PREFKEY_PRIVACY_ACCEPTED_ON_DEVICE"
    private const val PREFKEY_PHONE_WARNINGS_ON_DEVICE = "PREFKEY_PHONE_WARNINGS_ACCEPTED_ON_DEVICE"
    private const val PREFKEY_RESEARCH_ON_DEVICE = "PREFKEY_RESEARCH_ACCEPTED_ON_DEVICE"
    private const val PREFKEY_HIPAA_ON_DEVICE = "PREFKEY_HIPAA_ACCEPTED_ON_DEVICE"

    private fun prefs() = Bootstrapper.sharedPreferences

    private fun getOptional(key: String): Boolean? =
        if (prefs().contains(key)) prefs().getBoolean(key, false) else null

    private fun setOptional(key: String, value: Boolean?) {
        prefs().edit().apply { if (value == null) remove(key) else putBoolean(key, value) }.apply()
    }

    fun getNavigationTarget(): NavigationTarget? =
        prefs().getString(PREFKEY_NAVIGATION_TARGET, null)
            ?.let { name -> NavigationTarget.values().firstOrNull { it.name == name } }

    fun setNavigationTarget(target: NavigationTarget) {
        prefs().edit().putString(PREFKEY_NAVIGATION_TARGET, target.name).apply()
    }

    fun isCountryConfirmationPending(): Boolean = getNavigationTarget() == NavigationTarget.NavigateCountryConfirmation

    fun isSignInPending(): Boolean = getNavigationTarget() == NavigationTarget.NavigateSignIn

    fun isAccountCreationPending(): Boolean = getNavigationTarget() == NavigationTarget.NavigateCreateNewAccount

    /** Set after a sign-in while the account screens still have steps to show. */
    fun setNavigationPending(pending: Boolean) {
        prefs().edit().putBoolean(PREFKEY_NAVIGATION_PENDING, pending).apply()
    }

    fun isAccountFlowActive(): Boolean = prefs().getBoolean(PREFKEY_NAVIGATION_PENDING, false)

    fun isSignedIn(): Boolean = prefs().getBoolean(PREFKEY_SIGNED_IN, false)

    fun isConnected(): Boolean = isSignedIn()

    /**
     * Signing in stores the account's user, whose name the drawer shows; signing out ends the
     * session on the phone and takes the user away.
     */
    fun setSignedIn(signedIn: Boolean) {
        prefs().edit().putBoolean(PREFKEY_SIGNED_IN, signedIn).apply()
        if (!signedIn) {
            account?.userToken = null
            account?.refreshToken = null
            storeAccount()
        }
        UserEntityManager.setUser(if (signedIn) DrawerUsernameFetcher().fetchFullName() else null)
    }

    /** True right after a sign-in, until the start-up flow has handled it. */
    fun getSignInResult(): Boolean? = getOptional(PREFKEY_SIGN_IN_RESULT)

    fun setSignInResult(result: Boolean?) = setOptional(PREFKEY_SIGN_IN_RESULT, result)

    fun setStartedFromSignIn(started: Boolean) {
        prefs().edit().putBoolean(PREFKEY_STARTED_FROM_SIGN_IN, started).apply()
    }

    fun isOnboardingComplete(): Boolean = prefs().getBoolean(PREFKEY_ONBOARDING_COMPLETE, false)

    fun setOnboardingComplete(complete: Boolean) {
        prefs().edit().putBoolean(PREFKEY_ONBOARDING_COMPLETE, complete).apply()
    }

    fun isSetupNeeded(): Boolean = !isSetupComplete()

    fun isSensorPairingPending(): Boolean = prefs().getBoolean(PREFKEY_SENSOR_PAIRING_PENDING, false)

    private const val PREFKEY_SENSOR_INCOMPLETE = "PREFKEY_SENSOR_INCOMPLETE"
    private const val PREFKEY_SENSOR_NON_ACTIONABLE = "PREFKEY_SENSOR_NON_ACTIONABLE"
    private const val PREFKEY_SENSOR_SYMPTOMS = "PREFKEY_SENSOR_SYMPTOMS"

    fun isSensorIncomplete(): Boolean = prefs().getBoolean(PREFKEY_SENSOR_INCOMPLETE, false)

    fun isNonActionable(): Boolean = prefs().getBoolean(PREFKEY_SENSOR_NON_ACTIONABLE, false)

    fun hasSymptoms(): Boolean = prefs().getBoolean(PREFKEY_SENSOR_SYMPTOMS, false)

    /** The symptoms page of the glucose-reading help is shown when the tour would show it. */
    fun isSymptomsEnabled(): Boolean = hasSymptoms()

    /** Forgets the current sensor session's incomplete, non-actionable and symptom states. */
    fun resetSensorSession() {
        prefs().edit().remove(PREFKEY_SENSOR_INCOMPLETE).remove(PREFKEY_SENSOR_NON_ACTIONABLE)
            .remove(PREFKEY_SENSOR_SYMPTOMS).apply()
    }

    fun clearPendingSensor() {
        prefs().edit().putBoolean(PREFKEY_SENSOR_PAIRING_PENDING, false).apply()
    }

    fun getLoginInfo(): String? = prefs().getString(PREFKEY_LOGIN_INFO, null)

    fun setLoginInfo(loginInfo: String?) {
        prefs().edit().putString(PREFKEY_LOGIN_INFO, loginInfo).apply()
    }

    /** Whether the stored session is still valid: signed in with a session token. */
    fun checkAuthorized(): Boolean = isSignedIn() && isLoggedIn()

    fun getTermsAcceptedOnDevice(): Boolean? = getOptional(PREFKEY_TERMS_ON_DEVICE)

    fun setTermsAcceptedOnDevice(accepted: Boolean?) = setOptional(PREFKEY_TERMS_ON_DEVICE, accepted)

    fun setPrivacyAcceptedOnDevice(accepted: Boolean?) = setOptional(PREFKEY_PRIVACY_ON_DEVICE, accepted)

    fun getPhoneWarningsAccepted(): Boolean? = getOptional(PREFKEY_PHONE_WARNINGS_ON_DEVICE)

    fun setPhoneWarningsAcceptedOnDevice(accepted: Boolean?) = setOptional(PREFKEY_PHONE_WARNINGS_ON_DEVICE, accepted)

    fun setResearchAcceptedOnDevice(accepted: Boolean?) = setOptional(PREFKEY_RESEARCH_ON_DEVICE, accepted)

    fun setHipaaAcceptedOnDevice(accepted: Boolean?) = setOptional(PREFKEY_HIPAA_ON_DEVICE, accepted)

    /** The answers a consent update sends: to the HIPAA notice, and to the research notice for any other consent. */
    fun hipaaConsent(): Boolean? = getOptional(PREFKEY_HIPAA_ON_DEVICE)

    fun otherConsent(): Boolean? = getOptional(PREFKEY_RESEARCH_ON_DEVICE)

    /** The terms of use were accepted on this device and still have to reach the account. */
    fun isTermsOfUseDone(): Boolean = getTermsAcceptedOnDevice() == true

    fun isPhoneWarningsDone(): Boolean = getPhoneWarningsAccepted() == true

    /** The privacy notice was declined on this device and has to be shown again. */
    fun isPrivacyPending(): Boolean = getOptional(PREFKEY_PRIVACY_ON_DEVICE) == false

    fun isResearchNoticeEnabled(): Boolean =
        (AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.RWEOptional.toString()) as? String)?.toBoolean() ?: false

    fun trackEvent(name: String) {
        ServiceDirectory.INSTANCE.analyticsManager.event(name)
    }

    fun isAccountSetupComplete(): Boolean = prefs().getBoolean(PREFKEY_ACCOUNT_SETUP, false)

    fun isAccountlessSetupComplete(): Boolean = prefs().getBoolean(PREFKEY_ACCOUNTLESS_SETUP, false)

    /** The terms of use were declined on this device and have to be shown again. */
    fun isTermsOfUsePending(): Boolean = getTermsAcceptedOnDevice() == false

    /** The user asked to go on without an account; null when never asked. */
    fun getAccountlessRequested(): Boolean? = getOptional("PREFKEY_ACCOUNTLESS_REQUESTED")

    fun setAccountlessRequested(requested: Boolean?) = setOptional("PREFKEY_ACCOUNTLESS_REQUESTED", requested)

    fun setAccountType(type: String) {
        prefs().edit().putString("PREFKEY_ACCOUNT_TYPE", type).apply()
    }

    fun setLibreAccountFlag(isLibreAccount: Boolean) {
        prefs().edit().putBoolean("PREFKEY_LIBRE_ACCOUNT_FLAG", isLibreAccount).apply()
    }

    /** The account gate lets a signed-out account user go on without an account. */
    fun isAccountGateOpen(): Boolean = prefs().getBoolean("PREFKEY_ACCOUNT_GATE", false)

    fun setAccountGate(open: Boolean) {
        prefs().edit().putBoolean("PREFKEY_ACCOUNT_GATE", open).apply()
    }

    private fun flag(key: String): Boolean = prefs().getBoolean(key, false)

    private fun setFlag(key: String, value: Boolean) {
        prefs().edit().putBoolean(key, value).apply()
    }

    /** Sign-in found the account's setup unfinished on the server. */
    var isAccountSetupPending: Boolean
        get() = flag("PREFKEY_ACCOUNT_SETUP_PENDING")
        set(value) = setFlag("PREFKEY_ACCOUNT_SETUP_PENDING", value)

    /** The previous user's data still has to be deleted from the phone. */
    var isDeletePending: Boolean
        get() = flag("PREFKEY_DELETE_PENDING")
        set(value) = setFlag("PREFKEY_DELETE_PENDING", value)

    /** The country still has to be confirmed to finish the registration. */
    var isRegistrationPending: Boolean
        get() = flag("PREFKEY_REGISTRATION_PENDING")
        set(value) = setFlag("PREFKEY_REGISTRATION_PENDING", value)

    var isSignUpRequested: Boolean
        get() = flag("PREFKEY_SIGN_UP_REQUESTED")
        set(value) = setFlag("PREFKEY_SIGN_UP_REQUESTED", value)

    /** The signed-in account was created in this session. */
    var isNewAccount: Boolean
        get() = flag("PREFKEY_NEW_ACCOUNT")
        set(value) = setFlag("PREFKEY_NEW_ACCOUNT", value)

    /** The account created on this phone is a child's, run by a guardian (recorded by the minor sign-up). */
    var isMinorAccount: Boolean
        get() = flag("INITIAL_ACCOUNT_CREATED_IS_MINOR")
        set(value) = setFlag("INITIAL_ACCOUNT_CREATED_IS_MINOR", value)

    /** The user came to the account screens to sign up rather than to sign in. */
    var isSignUpFlow: Boolean
        get() = flag("PREFKEY_SIGN_UP_FLOW")
        set(value) = setFlag("PREFKEY_SIGN_UP_FLOW", value)

    var isSignUpInProgress: Boolean
        get() = flag("PREFKEY_SIGN_UP_IN_PROGRESS")
        set(value) = setFlag("PREFKEY_SIGN_UP_IN_PROGRESS", value)

    /** The user reached the account screens from the create-an-account step of the agreements. */
    var isAccountCreationFlow: Boolean
        get() = flag("PREFKEY_ACCOUNT_CREATION_FLOW")
        set(value) = setFlag("PREFKEY_ACCOUNT_CREATION_FLOW", value)

    fun setAgreementsPending(pending: Boolean) = setFlag("PREFKEY_AGREEMENTS_PENDING", pending)

    fun hasPendingAgreements(): Boolean = flag("PREFKEY_AGREEMENTS_PENDING")

    fun hasAcceptedHipaaNotice(): Boolean? = getOptional(PREFKEY_HIPAA_ON_DEVICE)

    fun setKeepSignedIn(keep: Boolean) = setFlag("PREFKEY_KEEP_SIGNED_IN", keep)

    val isRememberMeSet: Boolean
        get() = flag("PREFKEY_KEEP_SIGNED_IN")

    /** The email of the last account that signed in on this phone, or "". */
    val lastUsername: String
        get() = prefs().getString("PREFKEY_LAST_USERNAME", null) ?: ""

    /** The last sign-in was with another account than the one before it on this phone. */
    var isUserChanged: Boolean = false
        private set

    /** Why the stored account is being replaced (the server call that answered). */
    var accountUpdateSource: String? = null
        private set

    fun startAccountUpdate(source: String) {
        accountUpdateSource = source
    }

    /**
     * Stores the account the server answered with; its id tells whether the user changed, and
     * gives the account's receiver id (a positive number made from it).
     */
    fun updateAccount(accountInfo: LibreAccount) {
        val lastAccountId = prefs().getString("PREFKEY_LAST_ACCOUNT_ID", null)
        isUserChanged = lastAccountId != null && lastAccountId != accountInfo.accountId
        account = accountInfo
        prefs().edit().putString("PREFKEY_LAST_ACCOUNT_ID", accountInfo.accountId)
            .putString("PREFKEY_LAST_USERNAME", accountInfo.email).apply()
        setReceiverId(accountInfo.accountId?.let { (it.hashCode() and Int.MAX_VALUE).toString() })
        setSignedIn(true)
    }

    /** Agreements were accepted before on this phone, so their updates are to be checked. */
    fun isAgreementCheckRequired(): Boolean = flag(PREFKEY_AGREEMENTS_ACCEPTED)

    fun needsVitaminCTutorial(): Boolean =
        (AppConfig.retrieveConfigurationForKey("EnableVitaminCTutorial") as? String)?.toBoolean() ?: false

    fun isVitaminCEnabled(): Boolean = needsVitaminCTutorial()

    /** A repeated sign-in check passed: its new session token replaces the stored one. */
    fun onAuthenticated() {
        AuthenticationSession.authenticationData?.getUserToken()?.let { account?.userToken = it }
        storeAccount()
    }

    /** Ends the session: the account's tokens are forgotten and nobody is signed in. */
    fun clearSessionData() = setSignedIn(false)

    fun clearCredentials() {
        setLoginInfo(null)
    }

    /** Sets the account in use on this phone; null forgets it. */
    fun setCurrentUser(accountInfo: LibreAccount?) {
        account = accountInfo
    }

    fun updateUserProfile(accountInfo: LibreAccount?) = setCurrentUser(accountInfo)

    /** Ends the session on this phone. */
    fun logout() = clearSessionData()

    fun clearSession() = clearSessionData()

    /** Drops the stored account, its session and the sign-in details kept for it. */
    fun clearData() {
        clearLibreData()
        clearCredentials()
    }

    var loggedIn: Boolean
        get() = isSignedIn()
        set(value) = setSignedIn(value)

    /** The account's session token. */
    var accessToken: String?
        get() = account?.userToken
        set(value) {
            account?.userToken = value
            storeAccount()
        }

    /** True while the session token is held; false ends the session. */
    var sessionActive: Boolean
        get() = isLoggedIn()
        set(value) { if (!value) clearSessionData() }

    /** True while an account is stored; false forgets it. */
    var accountLinked: Boolean
        get() = isAccountLinked()
        set(value) { if (!value) account = null }

    var autoLogin: Boolean
        get() = isRememberMeSet
        set(value) = setKeepSignedIn(value)

    var dataSyncEnabled: Boolean
        get() = flag("PREFKEY_DATA_SYNC_ENABLED")
        set(value) = setFlag("PREFKEY_DATA_SYNC_ENABLED", value)

    var reportingEnabled: Boolean
        get() = flag("PREFKEY_REPORTING_ENABLED")
        set(value) = setFlag("PREFKEY_REPORTING_ENABLED", value)

    var notificationsEnabled: Boolean
        get() = flag("PREFKEY_NOTIFICATIONS_ENABLED")
        set(value) = setFlag("PREFKEY_NOTIFICATIONS_ENABLED", value)

    var passwordRequired: Boolean
        get() = flag("PREFKEY_PASSWORD_REQUIRED")
        set(value) = setFlag("PREFKEY_PASSWORD_REQUIRED", value)

    /** Drops the stored account and its session. */
    fun clearLibreData() {
        clearSessionData()
        account = null
    }

    /** Abandons a sign-in: the account it stored and the flow's flags are dropped. */
    fun resetSession() {
        clearLibreData()
        isUserChanged = false
        isNewAccount = false
        isAccountSetupPending = false
    }

    /** The account's consents as the server last reported them. */
    val consents: LibreViewConsentsStatus?
        get() = account?.consents

    /** The country of the account: the one stored at registration, else the app's country. */
    val countryCode: String?
        get() = prefs().getString("PREFKEY_ACCOUNT_COUNTRY", null) ?: AppPreferences.getCountryCode()

    fun setCountryCode(countryCode: String?) {
        prefs().edit().putString("PREFKEY_ACCOUNT_COUNTRY", countryCode).apply()
    }

    /** The answers given on this phone to the HIPAA notice, terms of use and privacy notice. */
    val hipaaAgreedTo: Boolean?
        get() = getOptional(PREFKEY_HIPAA_ON_DEVICE)

    val termsOfUseAgreedTo: Boolean?
        get() = getTermsAcceptedOnDevice()

    val privacyNoticeAgreedTo: Boolean?
        get() = getOptional(PREFKEY_PRIVACY_ON_DEVICE)

    /** The phone warnings were declined on this phone and have to be shown again. */
    val isPhoneWarningsPending: Boolean
        get() = getPhoneWarningsAccepted() == false

    /** Set once a new account has been registered from this phone. */
    fun setRegistrationFlag(registered: Boolean) = setFlag("PREFKEY_REGISTRATION_FLAG", registered)

    /** The registration finished with the country confirmed; null while nobody registered here. */
    val isCountryConfirmed: Boolean?
        get() = getOptional("PREFKEY_REGISTRATION_FLAG")

    fun logAccountAction(action: String) {
        accountUpdateSource = action
    }

    fun setAdultFlow(adult: Boolean) = setFlag("PREFKEY_ADULT_FLOW", adult)

    fun setPhoneWarningsFlow(phoneWarnings: Boolean) = setFlag("PREFKEY_PHONE_WARNINGS_FLOW", phoneWarnings)

    fun setRegistrationComplete(complete: Boolean) = setFlag("PREFKEY_REGISTRATION_COMPLETE", complete)

    /** Forgets every registration step taken so far. */
    fun resetAllRegistrationFlows() {
        setAdultFlow(false)
        setPhoneWarningsFlow(false)
        setRegistrationComplete(false)
        isSignUpFlow = false
        isSignUpInProgress = false
        isRegistrationPending = false
    }
}
