package com.renlalio.trident.app.core.alarms.model

import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmNotifyEvent
import com.freestylelibre3.app.es.R

/**
 * State the main activity shares with its view model and screens: the drawer destination last
 * chosen, the OS compatibility screen flags, and the alarms-unavailable (Do Not Disturb) flags with
 * the sensor alarms held back while that dialog is up.
 */
object TridentMainActivityManager {

    enum class TridentMainActivityStage {
        NavigateSignIn,
        NavigateLogbook,
        NavigateHome,
        NavigateReminders,
        NavigateAlarms,
        NavigateConnectedApps,
        NavigateSettings,
        NavigateAbout,
        NavigateHelp,
        NavigateStartNewSensor,
        NavigateOrderSensor,
        NavigateReportsSensorUsage,
        NavigateReportsDailyGraph,
        NavigateReportsDailyPatterns,
        NavigateReportsTimeInRanges,
        NavigateReportsGMI,
        NavigateReportsAverageGlucose,
        NavigateReportsLowGlucoseEvents,
        NavigateUnknown
    }

    @set:JvmName("assignTridentMainActivityStage")
    var tridentMainActivityStage: TridentMainActivityStage? = null

    fun setTridentMainActivityStage(stage: TridentMainActivityStage) {
        tridentMainActivityStage = stage
    }

    /** The stage of a drawer menu item; items without one give NavigateUnknown. */
    fun getMainActivityStageByReportMenuItemId(menuId: Int): TridentMainActivityStage = when (menuId) {
        R.id.navigation_item_SignIN -> TridentMainActivityStage.NavigateSignIn
        R.id.navigation_item_logbook -> TridentMainActivityStage.NavigateLogbook
        R.id.navigation_item_home -> TridentMainActivityStage.NavigateHome
        R.id.navigation_item_reminders -> TridentMainActivityStage.NavigateReminders
        R.id.navigation_item_alarms -> TridentMainActivityStage.NavigateAlarms
        R.id.navigation_item_share -> TridentMainActivityStage.NavigateConnectedApps
        R.id.navigation_item_settings -> TridentMainActivityStage.NavigateSettings
        R.id.navigation_item_about -> TridentMainActivityStage.NavigateAbout
        R.id.navigation_item_help -> TridentMainActivityStage.NavigateHelp
        R.id.navigation_item_start_new_sensor -> TridentMainActivityStage.NavigateStartNewSensor
        R.id.navigation_item_order_sensor -> TridentMainActivityStage.NavigateOrderSensor
        R.id.navigation_item_sensor_usage -> TridentMainActivityStage.NavigateReportsSensorUsage
        R.id.navigation_item_daily_graph -> TridentMainActivityStage.NavigateReportsDailyGraph
        R.id.navigation_item_daily_patterns -> TridentMainActivityStage.NavigateReportsDailyPatterns
        R.id.navigation_item_time_in_ranges -> TridentMainActivityStage.NavigateReportsTimeInRanges
        R.id.navigation_item_gmi -> TridentMainActivityStage.NavigateReportsGMI
        R.id.navigation_item_average_glucose -> TridentMainActivityStage.NavigateReportsAverageGlucose
        R.id.navigation_item_low_glucose -> TridentMainActivityStage.NavigateReportsLowGlucoseEvents
        else -> TridentMainActivityStage.NavigateUnknown
    }

    private var lastScreen: Class<*>? = null

    fun setLastScreenValue(screenClass: Class<*>?) {
        lastScreen = screenClass
    }

    // OS compatibility screen

    @get:JvmName("startOSCompatibilityFragmentFromTridentMainActivity")
    var startOSCompatibilityFragmentFromTridentMainActivity: Boolean = false
        private set

    fun getStartOSCompatibilityFragmentFromTridentMainActivity(): Boolean =
        startOSCompatibilityFragmentFromTridentMainActivity

    fun setStartOSCompatibilityFragmentFromTridentMainActivity(start: Boolean) {
        startOSCompatibilityFragmentFromTridentMainActivity = start
    }

    private var osCompatibilityRequestShouldNotBeFetched = false

    fun isOSCompatibilityRequestShouldNotBeFetched(): Boolean = osCompatibilityRequestShouldNotBeFetched

    fun setOSCompatibilityRequestShouldNotBeFetched(shouldNotBeFetched: Boolean) {
        osCompatibilityRequestShouldNotBeFetched = shouldNotBeFetched
    }

    private var osCompatibilityStatusUpdateNeeded = false

    fun isOSCompatibilityStatusUpdateNeeded(): Boolean = osCompatibilityStatusUpdateNeeded

    fun setOSCompatibilityStatusUpdateNeeded(updateNeeded: Boolean) {
        osCompatibilityStatusUpdateNeeded = updateNeeded
    }

    // Alarms unavailable (Do Not Disturb)

    private var showAUDND: Boolean? = null

    fun getShowAUDND(): Boolean? = showAUDND

    fun setShowAUDND(show: Boolean) {
        showAUDND = show
    }

    private var auDNDShowing = false

    fun isAUDNDShowing(): Boolean = auDNDShowing

    fun setAUDNDShowing(showing: Boolean) {
        auDNDShowing = showing
    }

    private var alarmsUnavailableDNDFirst = false

    fun setAlarmsUnavailableDNDFirst(first: Boolean) {
        alarmsUnavailableDNDFirst = first
    }

    private var alarmsUnavailableSensorExpires = 0

    /** Minutes left on the sensor when its ending alarm was held back; 0 when none is held. */
    fun getAlarmsUnavailableSensorExpires(): Int = alarmsUnavailableSensorExpires

    fun setAlarmsUnavailableSensorExpires(remainingMinutes: Int) {
        alarmsUnavailableSensorExpires = remainingMinutes
    }

    private var alarmsUnavailableSensorEnded: AMAlarmNotifyEvent? = null

    fun getAlarmsUnavailableSensorEnded(): AMAlarmNotifyEvent? = alarmsUnavailableSensorEnded

    fun setAlarmsUnavailableSensorEnded(event: AMAlarmNotifyEvent?) {
        alarmsUnavailableSensorEnded = event
    }

    private var alarmsUnavailableSensorReadyUpdate = false

    fun getAlarmsUnavailableSensorReadyUpdate(): Boolean = alarmsUnavailableSensorReadyUpdate

    fun setAlarmsUnavailableSensorReadyUpdate(update: Boolean) {
        alarmsUnavailableSensorReadyUpdate = update
    }

    var alarmsUnavailableTermsOfUseUpdate: Boolean? = null

    var alarmsUnavailablePrivacyNoticeUpdate: Boolean? = null

    private var alarmsUnavailablePhoneWarningsUpdate: Boolean? = null

    fun getAlarmsUnavailablePhoneWarningsUpdate(): Boolean? = alarmsUnavailablePhoneWarningsUpdate

    fun setAlarmsUnavailablePhoneWarningsUpdate(update: Boolean) {
        alarmsUnavailablePhoneWarningsUpdate = update
    }
}
