/*
 * Keeps the user's answers for the terms of use, privacy notice, HIPAA, phone warnings and OS
 * compatibility in the preference store, and refreshes the latest document versions through the
 * labeling service. checkAgreements runs three parallel fetch jobs, one per document, and each job
 * sets in-memory update flags and info. When no job was cancelled it stores the agreements
 * timestamp. In every case it then reschedules the periodic check alarm, calls the registered
 * document observer and sets the UpdateAgreements stage back to Idle. handleAgreementsCheck
 * decides whether to refresh, using the sensor end time and the 24-hour rule. Stored acceptance
 * flags are nullable, with null meaning not yet answered, while the display and update flags live
 * only in memory and are shared with UI callers.
 */
package com.renlalio.trident.app.ui.agreements.data

import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.alarms.model.UpdateAgreements
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.crashReporting.SentryManager
import com.renlalio.trident.app.services.labeling.LabelingService
import com.renlalio.trident.app.services.labeling.LabelingUtil
import com.renlalio.trident.app.services.notificationReceivers.CheckAgreementsReceiver
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.data.LibreViewConsentsStatus

import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object AgreementsManager : AgreementsDataSource {

    /**
     * Persisted through agreementsStage; when nothing is stored the getter falls back to
     * NavigateCreateAnAccount.
     */
    enum class AgreementStage {
        NavigateCreateAnAccount,
        NavigateTermsOfUseNotice,
        NavigatePrivacyNotice,
        NavigateResearchNotice,
        NavigateHIPAANotice,
        NavigatePhoneWarningsNotice,

        PopGraph
    }

    enum class AgreementDisplayType {
        All,
        None,
        TermsOfUseNotice,
        PrivacyNotice,
        PhoneWarningsNotice
    }


    /**
     * Looked up from Bootstrapper on every access rather than held, as are the version getters
     * further down.
     */
    private val labelingUtil: LabelingUtil
        get() = Bootstrapper.getLabelingUtil()

    private val hipaaVersion: String?
        get() = labelingUtil.getAgreementHipaaVersion()



    /**
     * These strings are the stored preference names, so renaming one leaves values saved under the
     * old name unreadable.
     */
    private const val PREFKEY_AGREEMENTS_STAGE = "PREFKEY_AGREEMENTS_STAGE"
    private const val PREFKEY_COMPATIBILITY_SCREEN_SHOWN = "PREFKEY_COMPATIBILITY_SCREEN_SHOWN"
    private const val PREFKEY_AGREEMENTS_UPDATED_DATE = "PREFKEY_AGREEMENTS_UPDATED_DATE"
    private const val PREFKEY_TERMS_OF_USE_NOTICE_UPDATED_DATE = "PREFKEY_TERMS_OF_USE_NOTICE_UPDATED_DATE"
    private const val PREFKEY_PRIVACY_NOTICE_UPDATED_DATE = "PREFKEY_PRIVACY_NOTICE_UPDATED_DATE"
    private const val PREFKEY_HIPAA_NOTICE_UPDATED_DATE = "PREFKEY_HIPAA_NOTICE_UPDATED_DATE"
    private const val PREFKEY_PHONE_WARNINGS_NOTICE_UPDATED_DATE = "PREFKEY_PHONE_WARNINGS_NOTICE_UPDATED_DATE"
    private const val PREFKEY_HAS_ACCEPTED_OS_COMPATABILITY = "PREFKEY_HAS_ACCEPTED_OS_COMPATABILITY"
    private const val PREFKEY_HAS_ACCEPTED_TERMS_OF_USE = "PREFKEY_HAS_ACCEPTED_TERMS_OF_USE"
    private const val PREFKEY_HAS_ACCEPTED_PRIVACY_NOTICE = "PREFKEY_HAS_ACCEPTED_PRIVACY_NOTICE"
    private const val PREFKEY_HAS_ACCEPTED_HIPAA = "PREFKEY_HAS_ACCEPTED_HIPAA"
    private const val PREFKEY_HAS_ACCEPTED_PHONE_WARNINGS_NOTICE = "PREFKEY_HAS_ACCEPTED_PHONE_WARNINGS_NOTICE"

    /**
     * Memo for agreementsStage; it stays null while nothing is stored, so each read in that state
     * goes back to preferences.
     */
    private var agreementsStageCache: AgreementStage? = null
    /**
     * Set to true once the matching fetch returns without throwing; nothing here ever sets them
     * back to false.
     */
    private var isTOURefreshAtAppLaunch = false
    private var isPNRefreshAtAppLaunch = false
    private var isPhoneWarningsRefreshAtAppLaunch = false

    /**
     * The setter's JVM name is changed so it does not clash with the explicit
     * setDisplayTermsOfUseNotice function below, which has the same JVM signature; navigateBack
     * and hasAcceptedTermsOfUse are renamed for the same reason.
     */
    @set:JvmName("assignDisplayTermsOfUseNotice")
    var displayTermsOfUseNotice = false
    @set:JvmName("assignDisplayPrivacyNotice")
    var displayPrivacyNotice = false
    var displayResearchLink = false
    @set:JvmName("assignNavigateBack")
    var navigateBack = false
    /**
     * A refresh only ever sets these update flags to true; only their setters clear them, and they
     * start false again in a new process.
     */
    var termsOfUseAgreementUpdate = false
    var privacyNoticeAgreementUpdate = false
    var phoneWarningsUpdate = false
    var privacyNoticeAgreementInfo : LabelingService.AgreementInfo? = null
    var termsOfUseAgreementInfo : LabelingService.AgreementInfo? = null
        private set
    var phoneWarningsInfo: LabelingService.AgreementInfo? = null
        private set

    /**
     * Its stage serves as the guard that lets only one checkAgreements run fetch at a time.
     */
    private val updateAgreements = UpdateAgreements

    private val TAG: String = this::class.java.name


    /**
     * Fetches for the default locale tag, such as "en-US", and keeps the result even when it is
     * unchanged; an exception propagates to updatePhoneWarnings.
     */
    private suspend fun checkUpdatedPhoneWarningsNotice() {
        val result = getLabelingService()
            .getLatestAgreementAndCacheIt(Locale.getDefault().toLanguageTag(), "phone_warnings")

        isPhoneWarningsRefreshAtAppLaunch = true
        phoneWarningsInfo = result

        if (result.updated) {
            phoneWarningsUpdate = true
        }
    }

    /**
     * Single slot: registering a new action replaces the previous one. checkAgreements invokes it
     * on its IO coroutine, not on the main thread.
     */
    private var documentUpdateObserver: () -> Unit = {}

    fun observeDocumentUpdates(action: () -> Unit) {
        documentUpdateObserver = action
    }

    /**
     * An exception is turned into a cancellation of this child alone, so sibling fetches keep
     * running and checkAgreements sees the failure through isCancelled; an uncaught exception
     * would instead fail the parent scope and cancel the siblings.
     */
    private fun updatePrivacyNotice(scope: CoroutineScope): Job {
        return scope.launch {
            try {
                checkUpdatedPrivacyNotice()
            } catch (ex: Exception) {
                cancel(ex.message ?: "Unknown", ex)
            }
        }
    }


    /**
     * Same failure handling as updatePrivacyNotice.
     */
    private fun updatePhoneWarnings(scope: CoroutineScope): Job {
        return scope.launch {
            try {
                checkUpdatedPhoneWarningsNotice()
            } catch (ex: Exception) {
                cancel(ex.message ?: "Unknown", ex)
            }
        }
    }


    /**
     * Same failure handling as updatePrivacyNotice.
     */
    private fun updateTermsOfUse(scope: CoroutineScope): Job {
        return scope.launch {
            try {
                checkUpdatedTermsOfUse()
            } catch (ex: Exception) {
                cancel(ex.message ?: "Unknown", ex)
            }
        }
    }

    /**
     * Every helper here resolves its dependency through Bootstrapper at call time.
     */
    private fun getLibreViewPreferences() = Bootstrapper.getLibreAccountManager()
    private fun getPreferences() = Bootstrapper.getServices().storageService.preferences

    private fun getAppConfig() = Bootstrapper.getAppConfig()

    private fun getLabelingService() = Bootstrapper.getServices().labelingService

    private fun applyAnalyticsEnabled(enabled: Boolean) {
        ServiceDirectory.INSTANCE.analyticsManager.setAnalyticsEnabled(enabled)
    }

    private fun applySentryEnabled(enabled: Boolean) {
        SentryManager.setSentryEnabled(enabled)
    }



    /**
     * A missing SENSOR_ENDING_AT defaults to 0 and so counts as ended; a stored end of 1_000 with
     * now at 2_000 also returns true.
     */
    private fun hasSensorEnded(): Boolean {
        val sensorEnd = Bootstrapper.getSharedPreferences().getLong("SENSOR_ENDING_AT", 0L)
        val now = Date().time
        return sensorEnd <= now
    }

    /**
     * Refreshes only when the sensor has ended and the agreements are stale. Otherwise it
     * reschedules the alarm if asked, and with a false argument it does nothing.
     */
    suspend fun handleAgreementsCheck(startAgain24hrCheckAgreements: Boolean) {
        if (hasSensorEnded() && isAgreementUpdatedOlderThan24Hrs()) {
            return checkAgreements()
        } else if (startAgain24hrCheckAgreements) {
                CheckAgreementsReceiver.startPeriodicTaskAlarmManager(TridentMainApplication.getAppContext())
        }
    }

    /**
     * Each setting is enabled only by the string "true" in any letter case; a missing, non-string
     * or other value turns the feature off.
     */
    fun initConfiguration() {
        val appAnalytics =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AppAnalytics.toString())

        applyAnalyticsEnabled((appAnalytics as? String).toBoolean())

        val appCrashTracking =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AppCrashTracking.toString())

        applySentryEnabled((appCrashTracking as? String).toBoolean())
    }

    /**
     * Reads as a boxed Boolean with a null default, so an unanswered screen reads as null rather
     * than false.
     */
    var hasAcceptedOsCompatibility: Boolean?
        get() = getPreferences().read(PREFKEY_HAS_ACCEPTED_OS_COMPATABILITY, Boolean::class.javaObjectType, null)
        set(value) {
            getPreferences().set(PREFKEY_HAS_ACCEPTED_OS_COMPATABILITY, value)
        }

    @set:JvmName("assignHasAcceptedTermsOfUse")
    var hasAcceptedTermsOfUse: Boolean?
        get() = getPreferences().read(PREFKEY_HAS_ACCEPTED_TERMS_OF_USE, Boolean::class.javaObjectType, null)
        set(value) {
            getPreferences().set(PREFKEY_HAS_ACCEPTED_TERMS_OF_USE, value)
        }

    /**
     * Unlike initConfiguration, a missing or non-string value means enabled; only the string
     * "false", in any case, disables HIPAA.
     */
    fun isHipaaEnabled(): Boolean {
        val hipaaEnabled = getAppConfig().retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.EnableHIPAA.toString()) as? String
        val result = hipaaEnabled?.toBoolean() ?: true
        return result
    }

    // True when the agreements were last updated more than 24 hours ago or the privacy notice is not accepted.
    fun isAgreementUpdatedOlderThan24Hrs(): Boolean {
        val currentTimeMillis = AppClock.currentTimeMillis()
        val hasAcceptedPNAgreement = AgreementsManager.hasAcceptedPrivacyNotice
        // 86_400_000 ms is 24 hours: updated at 1_000_000 and now 87_400_001 gives 86_400_001,
        // which is over the limit, so the result is true. A never-stored date reads as 0 and is
        // always stale.
        return currentTimeMillis - agreementsUpdatedDate > 86_400_000L || hasAcceptedPNAgreement != true
    }

    /**
     * Turns an explicit decline (false) back into null, leaving true and null as they are; the
     * HIPAA and phone warnings answers are not touched.
     */
    fun resetDeclinedAgreements(){
        if(hasAcceptedTermsOfUse == false){
            hasAcceptedTermsOfUse = null

        }

        if(hasAcceptedPrivacyNotice == false){
            hasAcceptedPrivacyNotice = null

        }

    }

    /**
     * The setter updates the memo before writing preferences, so a following get returns the new
     * stage without a read.
     */
    @set:JvmName("assignAgreementsStage")
    var agreementsStage: AgreementStage
        get() {
            return agreementsStageCache ?: run {
                agreementsStageCache = getPreferences().read(PREFKEY_AGREEMENTS_STAGE, AgreementStage::class.javaObjectType, null)
                agreementsStageCache ?: AgreementStage.NavigateCreateAnAccount
            }
        }
        set(value) {
            agreementsStageCache = value
            getPreferences().set(PREFKEY_AGREEMENTS_STAGE, value)
        }

    /**
     * Milliseconds from AppClock; 0 when never stored. The per-document dates below follow the
     * same rule.
     */
    var agreementsUpdatedDate: Long
        get() {
            val getAgreementsUpdatedDateValue = getPreferences().read(PREFKEY_AGREEMENTS_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return getAgreementsUpdatedDateValue
        }
        set(value) {
            getPreferences().set(PREFKEY_AGREEMENTS_UPDATED_DATE, value)
        }

    var hipaaNoticeUpdatedDate: Long
        get() {
            val getHIPAANoticeUpdatedDateValue = getPreferences().read(PREFKEY_HIPAA_NOTICE_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return getHIPAANoticeUpdatedDateValue
        }
        set(value) {
            getPreferences().set(PREFKEY_HIPAA_NOTICE_UPDATED_DATE, value)
        }

    var phoneWarningsNoticeUpdatedDate: Long
        get() {
            val getPhoneWarningsNoticeUpdatedDateValue = getPreferences().read(PREFKEY_PHONE_WARNINGS_NOTICE_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return getPhoneWarningsNoticeUpdatedDateValue
        }
        set(value) {
            getPreferences().set(PREFKEY_PHONE_WARNINGS_NOTICE_UPDATED_DATE, value)
        }

    /**
     * With HIPAA disabled the getter reports true whatever is stored, while the setter still
     * writes; use setHasAcceptedHipaaIfEnabled to skip the write in that case.
     */
    @get:JvmName("readHasAcceptedHipaa")
    @set:JvmName("assignHasAcceptedHipaa")
    var hasAcceptedHipaa: Boolean?
        get() = if (isHipaaEnabled()) {
            getPreferences().read(PREFKEY_HAS_ACCEPTED_HIPAA, Boolean::class.javaObjectType, null)
        } else {
            true
        }
        set(value) {
            getPreferences().set(PREFKEY_HAS_ACCEPTED_HIPAA, value)
        }

    @get:JvmName("readHasAcceptedPhoneWarningsNotice")
    @set:JvmName("assignHasAcceptedPhoneWarningsNotice")
    var hasAcceptedPhoneWarningsNotice: Boolean?
        get() = getPreferences().read(PREFKEY_HAS_ACCEPTED_PHONE_WARNINGS_NOTICE, Boolean::class.javaObjectType, null)
        set(value) {
            getPreferences().set(PREFKEY_HAS_ACCEPTED_PHONE_WARNINGS_NOTICE, value)
        }

    @get:JvmName("readHasAcceptedPrivacyNotice")
    @set:JvmName("assignHasAcceptedPrivacyNotice")
    var hasAcceptedPrivacyNotice: Boolean?
        get() = getPreferences().read(PREFKEY_HAS_ACCEPTED_PRIVACY_NOTICE, Boolean::class.javaObjectType, null)
        set(value) {
            getPreferences().set(PREFKEY_HAS_ACCEPTED_PRIVACY_NOTICE, value)
        }

    var privacyNoticeUpdatedDate: Long
        get() {
            val getPrivacyNoticeUpdatedDateValue = getPreferences().read(PREFKEY_PRIVACY_NOTICE_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return getPrivacyNoticeUpdatedDateValue
        }
        set(value) {
            getPreferences().set(PREFKEY_PRIVACY_NOTICE_UPDATED_DATE, value)
        }

    var termsOfUseNoticeUpdatedDate: Long
        get() {
            val getTermsOfUseNoticeUpdatedDateValue = getPreferences().read(PREFKEY_TERMS_OF_USE_NOTICE_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return getTermsOfUseNoticeUpdatedDateValue
        }
        set(value) {
            getPreferences().set(PREFKEY_TERMS_OF_USE_NOTICE_UPDATED_DATE, value)
        }

    /**
     * These accessors delegate to the properties above, so the stored flags still go through
     * preferences and the rest only touch memory.
     */
    fun setAgreementsStage(stage: AgreementStage) {
        agreementsStage = stage
    }

    fun setHasAcceptedTermsOfUse(accepted: Boolean?) {
        hasAcceptedTermsOfUse = accepted
    }

    fun getHasAcceptedPrivacyNotice(): Boolean? = hasAcceptedPrivacyNotice

    fun setHasAcceptedPrivacyNotice(accepted: Boolean?) {
        hasAcceptedPrivacyNotice = accepted
    }

    fun getHasAcceptedPhoneWarningsNotice(): Boolean? = hasAcceptedPhoneWarningsNotice

    fun setHasAcceptedPhoneWarningsNotice(accepted: Boolean?) {
        hasAcceptedPhoneWarningsNotice = accepted
    }

    fun getHasAcceptedHipaa(): Boolean? = hasAcceptedHipaa

    fun setHasAcceptedHipaa(accepted: Boolean?) {
        hasAcceptedHipaa = accepted
    }

    fun getIsTermsOfUseAgreementUpdate(): Boolean = termsOfUseAgreementUpdate

    fun setIsTermsOfUseAgreementUpdate(update: Boolean) {
        termsOfUseAgreementUpdate = update
    }

    fun getIsPrivacyNoticeAgreementUpdate(): Boolean = privacyNoticeAgreementUpdate

    fun setIsPrivacyNoticeAgreementUpdate(update: Boolean) {
        privacyNoticeAgreementUpdate = update
    }

    fun getIsPhoneWarningsUpdate(): Boolean = phoneWarningsUpdate

    fun setIsPhoneWarningsUpdate(update: Boolean) {
        phoneWarningsUpdate = update
    }

    fun getIsDisplayTermsOfUseNotice(): Boolean = displayTermsOfUseNotice

    fun setDisplayTermsOfUseNotice(display: Boolean) {
        displayTermsOfUseNotice = display
    }

    fun getIsDisplayPrivacyNotice(): Boolean = displayPrivacyNotice

    fun setDisplayPrivacyNotice(display: Boolean) {
        displayPrivacyNotice = display
    }

    fun getIsDisplayResearchLink(): Boolean = displayResearchLink

    fun setIsDisplayResearchLink(display: Boolean) {
        displayResearchLink = display
    }

    fun setNavigateBack(back: Boolean) {
        navigateBack = back
    }

    /**
     * Drops the write entirely when HIPAA is disabled, leaving any stored value unchanged.
     */
    fun setHasAcceptedHipaaIfEnabled(value: Boolean?) {
        if (isHipaaEnabled()) {
            hasAcceptedHipaa = value
        }
    }

    /** Refreshes the agreements off the main thread, then runs onUpdated on the main thread. */
    fun updateAgreements(onUpdated: () -> Unit) {
        // onUpdated runs after checkAgreements returns, even when a fetch failed or the refresh
        // was skipped because another one was running.
        GlobalScope.launch(Dispatchers.IO) {
            checkAgreements()
            withContext(Dispatchers.Main) { onUpdated() }
        }
    }

    // Runs the agreement refresh on a background job and blocks the caller until it has finished.
    suspend fun checkAgreements() {

        // Launched in GlobalScope, so the work is not tied to the caller's scope, and the
        // runBlocking below blocks the calling thread until it finishes, even though this is a
        // suspend function.
        val update = GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                // Checking and setting InProgress under the object lock makes the claim atomic; a
                // second concurrent call returns here without fetching, and its join then finishes
                // right away.
                synchronized(this@AgreementsManager) {
                    if (updateAgreements.isInProgress) { return@withContext }
                    updateAgreements.setUpdateAgreementsStage(UpdateAgreements.UpdateAgreementsStage.InProgress)
                }

                // The three fetches are children of this withContext scope and run in parallel on
                // IO.
                val deferredArray: List<Job> =
                    listOf(updateTermsOfUse(this), updatePrivacyNotice(this), updatePhoneWarnings(this))
                joinAll(*deferredArray.toTypedArray())
                // The timestamp moves only when all three succeeded. If the privacy fetch throws,
                // its job is cancelled, the date stays put and isAgreementUpdatedOlderThan24Hrs
                // keeps returning true.
                if (deferredArray.none { it.isCancelled }) {
                    agreementsUpdatedDate = AppClock.currentTimeMillis()
                }

                // The alarm is rescheduled whether or not the fetches succeeded.
                CheckAgreementsReceiver.startPeriodicTaskAlarmManager(TridentMainApplication.getAppContext())

                documentUpdateObserver()
                updateAgreements.setUpdateAgreementsStage(UpdateAgreements.UpdateAgreementsStage.Idle)
            }
        }
        runBlocking {
            update.join()
        }
    }



    /** True when the phone is linked to a LibreView account (not an accountless user). */
    fun hasUserAccount(): Boolean = getLibreViewPreferences().isAccountLinked()

    /** The user asked to sign in from the drawer: the account graph opens on the login screen. */
    fun onSignInRequested() {
        getLibreViewPreferences().setNavigationTarget(LibreAccountManager.NavigationTarget.NavigateSignIn)
    }

    /** Whether the OS compatibility screen has been shown to the account's user; null if never set. */
    fun getCompatibilityScreenShown(): Boolean? =
        getPreferences().read(PREFKEY_COMPATIBILITY_SCREEN_SHOWN, Boolean::class.javaObjectType, null)

    fun setCompatibilityScreenShown(shown: Boolean) {
        getPreferences()[PREFKEY_COMPATIBILITY_SCREEN_SHOWN] = shown
    }

    /**
     * HIPAA is not included; true as soon as any of the three in-memory flags is set.
     */
    fun hasAgreementUpdates(): Boolean = (termsOfUseAgreementUpdate
            || privacyNoticeAgreementUpdate || phoneWarningsUpdate)

    /**
     * Stamps the document date and the shared agreements date with the same instant, which
     * restarts the 24-hour window checked by isAgreementUpdatedOlderThan24Hrs; the other mark
     * functions do the same.
     */
    fun markHipaaNoticeUpdated() {
        hipaaNoticeUpdatedDate = AppClock.currentTimeMillis()
        agreementsUpdatedDate = this.hipaaNoticeUpdatedDate
    }


    fun markPhoneWarningsNoticeUpdated() {
        phoneWarningsNoticeUpdatedDate = AppClock.currentTimeMillis()
        agreementsUpdatedDate = this.phoneWarningsNoticeUpdatedDate
    }


    /**
     * Unlike the privacy notice check, a new version here does not reset the stored acceptance.
     */
    private suspend fun checkUpdatedTermsOfUse() {
        val result = getLabelingService()
            .getLatestAgreementAndCacheIt(Locale.getDefault().toLanguageTag(), "terms_of_use")
        isTOURefreshAtAppLaunch = true
        termsOfUseAgreementInfo = result

        if (result.updated){
            termsOfUseAgreementUpdate = true
        }
    }



    /**
     * A new version sets the stored acceptance to false, which keeps
     * isAgreementUpdatedOlderThan24Hrs true until the user accepts again; resetDeclinedAgreements
     * would turn that false into null.
     */
    suspend fun checkUpdatedPrivacyNotice() {
        val result = getLabelingService()
            .getLatestAgreementAndCacheIt(Locale.getDefault().toLanguageTag(), "privacy_notice")

        isPNRefreshAtAppLaunch = true
        privacyNoticeAgreementInfo = result
        if (result.updated){
            hasAcceptedPrivacyNotice = false
            privacyNoticeAgreementUpdate = true
        }
    }

    fun markPrivacyNoticeUpdated() {
        privacyNoticeUpdatedDate = AppClock.currentTimeMillis()
        agreementsUpdatedDate = this.privacyNoticeUpdatedDate
    }

    /**
     * Returns null without calling the labeling service when no HIPAA version is known; the three
     * path getters below follow the same rule.
     */
    suspend fun getCachedHipaaAgreementPath(): String? {
        val version = this.hipaaVersion ?: return null
        return getLabelingService().getCachedAgreementPath("hipaa", version)
    }

    suspend fun getCachedPhoneWarningsPath(): String? {
        val version = this.phoneWarningsVersion ?: return null
        return getLabelingService().getCachedAgreementPath("phone_warnings", version)
    }

    suspend fun getCachedPrivacyNoticePath(): String? {
        val version = this.privacyNoticeVersion ?: return null
        return getLabelingService().getCachedAgreementPath("privacy_notice", version)
    }

    suspend fun getCachedTermsOfUsePath(): String? {
        val version = this.termsOfUseVersion ?: return null
        return getLabelingService().getCachedAgreementPath("terms_of_use", version)
    }

    fun markTermsOfUseNoticeUpdated() {
        termsOfUseNoticeUpdatedDate = AppClock.currentTimeMillis()
        agreementsUpdatedDate = this.termsOfUseNoticeUpdatedDate
    }



    /**
     * Each version is read from the labeling util on every access, so it tracks the util's current
     * value.
     */
    private val phoneWarningsVersion: String?
        get() = labelingUtil.getAgreementPhoneWarningsVersion()

    private val privacyNoticeVersion: String?
        get() = labelingUtil.getAgreementPnVersion()

    private val termsOfUseVersion: String?
        get() = labelingUtil.getAgreementTouVersion()

    /** Stores the account's data-usage (real-world evidence) consent. */
    fun setDataUsageAgreed(agreed: Boolean) {
        getLibreViewPreferences().updateAccountConsent(agreed)
    }

    /**
     * Consents arrive as Long values where 0 means not given and any other number means given; a
     * null field leaves the stored value as it is.
     */
    override fun onConsentsStatusChanged(consentsStatus: LibreViewConsentsStatus) {
        consentsStatus.realWorldEvidence?.let {
            getLibreViewPreferences().updateAccountConsent(it != 0L)
        }
        // This guard is what stops the write when HIPAA is disabled, because the hasAcceptedHipaa
        // setter itself always writes.
        if (AgreementsManager.isHipaaEnabled()) {
            consentsStatus.hipaa?.let {
                AgreementsManager.hasAcceptedHipaa = it != 0L
            }
        }
    }
}
