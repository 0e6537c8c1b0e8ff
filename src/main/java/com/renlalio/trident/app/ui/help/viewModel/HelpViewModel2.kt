/*
 * Builds the help menu as a list of entries, each pairing a localized title with a navigation
 * action id, an argument Bundle and an analytics key. Guide entries carry "ACTION_GUIDE_TYPE" and
 * agreement entries carry "ACTION_AGREEMENT_TYPE", each with a "TITLE". Most other entries get a
 * fresh empty Bundle. The first read of uiModel removes entries whose feature checks fail, editing
 * the list in place, and returns that same list. A separate boolean flag lets callers record
 * whether the alarm tutorial opening has been handled.
 */
package com.renlalio.trident.app.ui.help.viewModel

import android.app.Application
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.AndroidViewModel
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.util.AppPreferences
import compatibility.CompatibilityStatus
import com.freestylelibre3.app.es.R
import model.HelpItem

/**
 * All titles are resolved through the Application once, at construction, so they reflect the
 * locale in effect when the ViewModel is created.
 */
class HelpViewModel2(application: Application) : AndroidViewModel(application) {

    /**
     * The value under "ACTION_GUIDE_TYPE" tells the destination which guide to show, and "TITLE"
     * repeats the menu title for that screen.
     */
    private val quickStartItemBundle = bundleOf(
        "ACTION_GUIDE_TYPE" to "quick_start_guide", "TITLE" to application.getString(R.string.quickStartGuide)
    )
    private val quickReferenceBundle = bundleOf(
        "ACTION_GUIDE_TYPE" to "quick_reference_guide",
        "TITLE" to application.getString(R.string.quickReferenceGuide)
    )
    private val usersManualBundle = bundleOf(
        "ACTION_GUIDE_TYPE" to "USER_GUIDE",
        "TITLE" to application.getString(R.string.helpItemTitleUserGuide)
    )

    private val safetyInformationBundle = bundleOf(
        "ACTION_GUIDE_TYPE" to "safety_information",
        "TITLE" to application.getString(R.string.safetyInformation)
    )

    private val productInsertBundle = bundleOf(
        "ACTION_GUIDE_TYPE" to "product_insert",
        "TITLE" to application.getString(R.string.product_insert)
    )
    /**
     * Agreement screens read "ACTION_AGREEMENT_TYPE" rather than the guide key, so these three
     * bundles must keep that key.
     */
    private val phoneWarningsNoticeBundle =
        bundleOf(
            "ACTION_AGREEMENT_TYPE" to "phone_warnings",
            "TITLE" to application.getString(R.string.os_feature_warning_title)
        )
    private val termsOfUseBundle = bundleOf(
        "ACTION_AGREEMENT_TYPE" to "terms_of_use",
        "TITLE" to application.getString(R.string.termsOfUseTitle)
    )
    private val privacyNoticeBundle = bundleOf(
        "ACTION_AGREEMENT_TYPE" to "privacy_notice",
        "TITLE" to application.getString(R.string.privacyNoticeTitle)
    )
    /**
     * The compatibility screen gets only a source tag and no "TITLE" entry.
     */
    private val compatibilityBundle = bundleOf(
        "compatibilityStatusSource" to "HelpFragment",
    )

    /**
     * Sixteen entries, in the order the list keeps. uiModel only removes items and never reorders
     * them, so reordering here changes the order callers receive.
     */
    private val helpList = arrayListOf(
        HelpItem(
            application.getString(R.string.helpItemTitleApplySensor),
            actionId = R.id.action_helpFragment_to_applySensorTutorialFragment,
            bundle = Bundle(),
            analyticsKey = AnalyticsKeys.Help.HowToApplyASensor.key
        ),
        HelpItem(
            application.getString(R.string.helpItemTitleScanSensor),
            actionId = R.id.action_helpFragment_to_startSensorTutorialFragment,
            bundle = Bundle(),
            analyticsKey = AnalyticsKeys.Help.HowToScanASensor.key
        ),
        HelpItem(
            application.getString(R.string.glucoseHelp),
            actionId = R.id.action_helpFragment_to_GlucoseReadingTutorialFragment,
            bundle = Bundle(),
            analyticsKey = AnalyticsKeys.Help.GlucoseReadings.key,
        ),
        HelpItem(
            application.getString(R.string.alarms),
            actionId = R.id.action_helpFragment_to_AlarmTutorialFragment,
            bundle = Bundle(),
            analyticsKey = AnalyticsKeys.Help.AlarmsHelp.key,
        ),
        HelpItem(
            application.getString(R.string.quickStartGuide),
            actionId = R.id.action_helpFragment_to_quickStartGuide,
            bundle= quickStartItemBundle,
            analyticsKey = AnalyticsKeys.Help.QuickStartGuide.key
        ),
        HelpItem(
            application.getString(R.string.quickReferenceGuide),
            actionId = R.id.action_helpFragment_to_quickReferenceGuide,
            bundle= quickReferenceBundle,
            analyticsKey = AnalyticsKeys.Help.QuickReferenceGuide.key
        ),
        HelpItem(
            application.getString(R.string.helpItemTitleUserGuide),
            actionId = R.id.action_helpFragment_to_userManualFragment,
            bundle = usersManualBundle,
            analyticsKey = AnalyticsKeys.Help.UsersManual.key
        ),
        HelpItem(
            application.getString(R.string.os_compatibility_help_menu),
            actionId = R.id.action_helpFragment_to_OSCompatibilityFragment,
            bundle = compatibilityBundle,
            analyticsKey = AnalyticsKeys.Help.OSCompatibility.key,
        ),
        HelpItem(
            application.getString(R.string.os_feature_warning_title),
            actionId = R.id.action_helpFragment_to_PhoneWarningsNoticeFragment,
            bundle = phoneWarningsNoticeBundle,
            analyticsKey = AnalyticsKeys.Help.PhoneWarnings.key
        ),
        HelpItem(
            application.getString(R.string.helpItemTitleCompatibleSensors),
            actionId = R.id.action_helpFragment_to_CompatibleSensorsFragment,
            bundle = Bundle(),
            analyticsKey = AnalyticsKeys.Help.CompatibleSensors.key,
        ),
        HelpItem(
            application.getString(R.string.product_insert),
            actionId = R.id.action_helpFragment_to_productInsert,
            bundle = productInsertBundle,
            analyticsKey = AnalyticsKeys.Help.ProductInsert.key,
        ),
        HelpItem(
            application.getString(R.string.safetyInformation),
            actionId = R.id.action_helpFragment_to_safetyInformation,
            bundle = safetyInformationBundle,
            analyticsKey = AnalyticsKeys.Help.SafetyInformation.key,
        ),
        HelpItem(
            application.getString(R.string.helpItemTitleEventLog),
            actionId = R.id.action_helpFragment_to_EventLogFragment,
            bundle = Bundle(),
            analyticsKey = AnalyticsKeys.Help.EventLog.key,
        ),
        HelpItem(
            application.getString(R.string.termsOfUseTitle),
            actionId = R.id.action_helpFragment_to_TermsOfUseFragment,
            bundle = termsOfUseBundle,
            analyticsKey = AnalyticsKeys.Help.TermsOfUse.key,
        ),
        HelpItem(
            application.getString(R.string.privacyNoticeTitle),
            actionId = R.id.action_helpFragment_to_PrivacyNoticeFragment,
            bundle = privacyNoticeBundle,
            analyticsKey = AnalyticsKeys.Help.PrivacyNotice.key,
        ),
        HelpItem(
            application.getString(R.string.hipaa_auth),
            actionId = R.id.action_helpFragment_to_HipaaAuthorizationFragment,
            bundle = Bundle(),
            analyticsKey = AnalyticsKeys.Help.HIPAA.key,
        ),
    )

    /**
     * Starts false and changes only through the setter, so it lasts exactly as long as this
     * ViewModel instance.
     */
    private var openAlarmTutorialConsumed = false
    fun getOpenAlarmTutorialConsumed() = openAlarmTutorialConsumed

    fun setOpenAlarmTutorialConsumed(openAlarmTutorialConsumed: Boolean) {
        this.openAlarmTutorialConsumed = openAlarmTutorialConsumed
    }

    // Drops the entries of features that are not available.
    val uiModel: ArrayList<HelpItem> by lazy(LazyThreadSafetyMode.NONE) {
        // The lazy block runs once, on first access, with no locking (NONE), so it is meant to be
        // read from a single thread. Preference or status changes after that first read do not
        // refilter the list. For example, with HIPAA and product insert both disabled, 16 entries
        // become 14.
        if (!AgreementsManager.isHipaaEnabled()) {
            helpList.removeIf {
                // Matching is by title text. Any entry whose title equals this string is dropped,
                // not only the HIPAA one. A one-element set here behaves like a plain equality
                // check.
                setOf(application.getString(R.string.hipaa_auth)).contains(it.title)
            }
        }
        // Each check below is independent and runs in sequence, so every disabled feature removes
        // its own entry.
        if (!AppPreferences.isSafetyInformationEnabled()) {
            helpList.removeIf {
                setOf(application.getString(R.string.safetyInformation)).contains(it.title)
            }
        }
        if (!AppPreferences.isQuickStartEnabled()) {
            helpList.removeIf {
                setOf(application.getString(R.string.quickStartGuide)).contains(it.title)
            }
        }
        if (!AppPreferences.isQuickReferenceEnabled()) {
            helpList.removeIf {
                setOf(application.getString(R.string.quickReferenceGuide)).contains(it.title)
            }
        }
        if (!AppPreferences.isProductInsertEnabled()) {
            helpList.removeIf {
                // Unlike the other checks, this one matches on the analytics key rather than the
                // title, so it still works if the product insert title string equals another
                // entry's title.
                setOf(AnalyticsKeys.Help.ProductInsert.key).contains(it.analyticsKey)
            }
        }
        // The OS compatibility entry is shown only when CompatibilityStatus reports compatible.
        if (!CompatibilityStatus.isCompatible()) {
            helpList.removeIf {
                setOf(application.getString(R.string.os_compatibility_help_menu)).contains(it.title)
            }
        }
        // Returns helpList itself rather than a copy. uiModel and helpList are the same mutable
        // object, so a caller that edits the returned list also changes what later reads of
        // uiModel see.
        helpList
    }
}
