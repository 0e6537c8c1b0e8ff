/*
 * Turns each sensor error event into a dialog for the user plus analytics and error logging. The
 * owner registers errorObserver on a stream of Event2<SensorState.SensorError>, and each emission
 * goes to onSensorError. There, one branch per error picks the dialog text and what its buttons
 * do: call onErrorResolved, navigate through navController, or stop the foreground service and the
 * signal-loss sound channel. Logging uses two paths: Bundle-based events on the analytics manager,
 * and AppErrorEvent objects posted on Bootstrapper.eventBus. The logging calls sit after the
 * dialog request in each branch, so they run before any button is tapped.
 */
package com.renlalio.trident.app.ui.common.observers

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import app.glucose2.ErrorCategory
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3EndCurrentSensorEvent
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.Analytics
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.Event2
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.showDialog
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R
import events.AppErrorEvent

/**
 * context supplies strings and dialogs, and navController handles the navigating branches.
 * onErrorResolved is called by the OK button for transmission, terminated, insertion-failure,
 * not-yours and incompatible errors, but not for expired or already-started.
 */
class SensorErrorObserver(
    private val context: Context,
    private val navController: NavController,
    private val onErrorResolved: () -> Unit
) {

    private val TAG = SensorErrorObserver::class.java.name

    /**
     * Public entry point: nothing reaches onSensorError unless the owner observes with this
     * instance.
     */
    val errorObserver: Observer<Event2<SensorState.SensorError>> = Observer { onSensorError(it) }

    /**
     * Resolved once when the observer is built, while several branches read
     * ServiceDirectory.INSTANCE.analyticsManager again each time they log.
     */
    private val analyticsManager: Analytics = ServiceDirectory.INSTANCE.analyticsManager

    /**
     * Sends "sensor_error_streaming" with a fixed module and action plus the given code, for
     * example errorCode "335" for a transmission error or "51" for an expired sensor.
     */
    private fun logStreamingError(errCode: String) {
        val bundle = Bundle()

        bundle.putString("module", "sensor")
        bundle.putString("action", "stream")
        bundle.putString("errorCode", errCode)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_error_streaming", bundle)
    }

    /**
     * Sends two events on every call: the detailed one with endReason and errorCode, then
     * "sensor_terminated_expired" with no bundle, whatever endReason is.
     */
    private fun logTerminated(endReason: String, errCode: String) {
        val bundle = Bundle()
        bundle.putString("module", "sensor")
        bundle.putString("action", "terminate")
        bundle.putString("endReason", endReason)
        bundle.putString("errorCode", errCode)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_terminated", bundle)
        ServiceDirectory.INSTANCE.analyticsManager.event("sensor_terminated_expired")
    }

    /**
     * Consumes the event's content once and dispatches on the error value; buttons act later, when
     * the user taps them.
     */
    private fun onSensorError(event: Event2<SensorState.SensorError>) {

        var title: String = ""
        var msg: String = ""

        // With ?.let, nothing in this method runs when getContentIfNotHandled yields null.
        event.getContentIfNotHandled()?.let {

            // Read for every event but used only by SENSOR_ALREADY_STARTED; when the key is absent
            // the default 60 applies.
            val warmupRemainingMinutes = AppPreferences.AppPreferencesBuilder().build().getInt("WARMUP_REMAINING_MINUTES", 60)

            when (it) {

                SensorState.SensorError.SENSOR_TRANSMISSION_ERROR -> {

                    title = context.getString(R.string.error_sensor_transmission_title)
                    msg = context.getString(R.string.error_sensor_transmission_msg)

                    context.showDialog {
                        setTitle(title)
                        setMessage(msg)
                        setPositiveButton(context.getString(R.string.ok)) { view, _ ->
                            view.dismiss()
                            onErrorResolved()
                        }
                    }

                    logStreamingError("335")
                    // message is the error's rawValue, code is the scan-type value and category is
                    // the UDO log category; isPromptUser is false.
                    sendLoggingEvent(SensorState.SensorError.SENSOR_TRANSMISSION_ERROR.rawValue, AppCountryResolver.SensorScanType.ScanError.value, ErrorCategory.SensorScanUdoLogError.value, false)
                }

                SensorState.SensorError.SENSOR_EXPIRED -> {

                    title = context.getString(R.string.error_sensor_expired_title)
                    msg = context.getString(R.string.error_sensor_expired_msg)

                    context.showDialog {
                        setIcon(R.drawable.ic_warning_default_red)
                        setTitle(title)
                        setMessage(msg)
                        setPositiveButton(context.getString(R.string.ok)) { view, _ ->
                            view.dismiss()
                            // On OK the foreground service and the signal-loss channel are
                            // stopped, then the user goes to sensor activation at the apply step
                            // instead of onErrorResolved being called.
                            Bootstrapper.stopMobileForegroundService()
                            Bootstrapper.mediaSoundManager.stopChannel("Signal Loss Notification Channel ID")
                            NavigationHelper.navigateToSensorActivation(navController, "newSensorApplyFragment")
                        }
                    }

                    // The "sensor_status" property is set to "FALSE" under both a literal key and
                    // the Properties key, and the serial number is cleared with null.
                    ServiceDirectory.INSTANCE.analyticsManager.property(
                        Properties.SensorType.ACTIVE_SENSOR_TYPE.key, "sensor_became_inactive"
                    )
                    ServiceDirectory.INSTANCE.analyticsManager.property("sensor_status", "FALSE")
                    ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Sensor.SENSOR_EXPIRED.key)
                    logTerminated("sensorExpired", "337")
                    logStreamingError("51")
                    analyticsManager.property(Properties.SensorProperty.SENSOR_STATUS.key, "FALSE")
                    analyticsManager.property(
                        Properties.SensorProperty.SENSOR_SERIAL_NUMBER.key, null
                    )
                    sendLoggingEvent(SensorState.SensorError.SENSOR_EXPIRED.rawValue, AppCountryResolver.SensorScanType.IncompatibleSensor.value, ErrorCategory.SensorScanUdoLogError.value, false)

                }

                SensorState.SensorError.SENSOR_TERMINATED -> {

                    title = context.getString(R.string.error_sensor_terminated_title)
                    msg = context.getString(R.string.error_sensor_terminated_msg)

                    context.showDialog {
                        setIcon(R.drawable.ic_warning_default_red)
                        setTitle(title)
                        setMessage(msg)
                        setPositiveButton(context.getString(R.string.ok)) { view, _ ->
                            view.dismiss()
                            Bootstrapper.stopMobileForegroundService()
                            Bootstrapper.mediaSoundManager.stopChannel("Signal Loss Notification Channel ID")
                            onErrorResolved()
                        }
                    }

                    logTerminated("sensorTerminated", "365")

                    ServiceDirectory.INSTANCE.analyticsManager.property(
                        Properties.SensorType.ACTIVE_SENSOR_TYPE.key, "sensor_became_inactive"
                    )
                    ServiceDirectory.INSTANCE.analyticsManager.property("sensor_status", "FALSE")
                    analyticsManager.property(Properties.SensorProperty.SENSOR_STATUS.key, "FALSE")
                    analyticsManager.property(
                        Properties.SensorProperty.SENSOR_SERIAL_NUMBER.key, null
                    )
                    // Two AppErrorEvents go out. The first carries the localized message with code
                    // 365 and prompts the user; the second carries the raw value with the
                    // replace-sensor scan type and does not prompt.
                    sendLoggingEvent(msg, 365, ErrorCategory.SensorException.value, true)
                    sendLoggingEvent(SensorState.SensorError.SENSOR_TERMINATED.rawValue, AppCountryResolver.SensorScanType.ReplaceSensor.value, ErrorCategory.SensorScanUdoLogError.value, false)
                    // Posted at once, when the dialog is shown, not when OK is tapped.
                    Bootstrapper.eventBus.sendEvent(MSLibre3EndCurrentSensorEvent())
                }

                SensorState.SensorError.SENSOR_INSERTION_FAILURE -> {

                    title = context.getString(R.string.error_sensor_insertion_failure_title)
                    msg = context.getString(R.string.error_sensor_insertion_failure_msg)

                    context.showDialog {
                        setTitle(title)
                        setMessage(msg)
                        setPositiveButton(context.getString(R.string.ok)) { view, _ ->
                            view.dismiss()
                            // Unlike the expired and terminated branches, this clears all
                            // notifications and leaves the foreground service running.
                            Bootstrapper.tridentNotificationsManager.clearAllNotifications()
                            Bootstrapper.mediaSoundManager.stopChannel("Signal Loss Notification Channel ID")
                            onErrorResolved()
                        }
                    }
                    sendLoggingEvent(msg, 366, ErrorCategory.SensorException.value, true)
                }

                SensorState.SensorError.SENSOR_NOT_COMPATIBLE -> {

                    title = context.getString(R.string.error_sensor_incompatible_title)
                    msg = context.getString(R.string.error_sensor_incompatible_msg)

                    // Same OK behaviour as the other branches, plus a Learn more button that leads
                    // to the compatible-sensors screen.
                    context.showIncompatibleDialog(title, msg)
                    sendLoggingEvent(msg, 367, ErrorCategory.SensorException.value, true)
                    sendLoggingEvent(SensorState.SensorError.SENSOR_NOT_COMPATIBLE.rawValue, AppCountryResolver.SensorScanType.IncompatibleSensor.value, ErrorCategory.SensorScanUdoLogError.value, false)
                }

                SensorState.SensorError.SENSOR_ALREADY_STARTED -> {

                    title = context.getString(R.string.current_sensor)
                    msg = context.getString(R.string.current_sensor_msg)

                    // OK only dismisses; the navigation below runs right away, alongside the
                    // dialog, and nothing is logged for this error.
                    context.showDialog {
                        setTitle(title)
                        setMessage(msg)
                        setPositiveButton(context.getString(R.string.ok)) { view, _ ->
                            view.dismiss()
                        }
                    }

                    // Still warming up: go back to the warmup screen, otherwise to home
                    if (warmupRemainingMinutes > 1) {
                        // Example: a stored value of 5 leads to the warmup screen, while 1 or 0
                        // leads home; a missing key gives 60 and so the warmup screen.
                        NavigationHelper.navigateToSensorActivation(navController, "newSensorWarmupFragment")

                    } else {
                        NavigationHelper.navigateToHomeFragment(navController)
                    }
            }

                SensorState.SensorError.SENSOR_NOT_YOURS -> {

                    title = context.getString(R.string.error_sensor_already_started_title)
                    msg = context.getString(R.string.error_sensor_already_started_msg)

                    context.showDialog {
                        setTitle(title)
                        setMessage(msg)
                        setPositiveButton(context.getString(R.string.ok)) { view, _ ->
                            view.dismiss()
                            onErrorResolved()
                        }
                    }
                    sendLoggingEvent(msg, 372, ErrorCategory.SensorException.value, true)
                    sendLoggingEvent(SensorState.SensorError.SENSOR_NOT_YOURS.rawValue, AppCountryResolver.SensorScanType.SensorNotYours.value, ErrorCategory.SensorScanUdoLogError.value, false)
                }

                else -> {
                    // Unmatched errors show no dialog and send no analytics; they are only written
                    // to the log.
                    Log.e(TAG, "another sensorError occurred: $it")
                }


            }
        }
    }

    /**
     * Used by the Learn more button; it leaves without calling onErrorResolved.
     */
    private fun dismissAndNavigate(dialog: DialogInterface) {
        dialog.dismiss()
        navController.navigateTo(R.id.compatibleSensorsFragment)
    }

    /**
     * A Context extension so it reads like showDialog; its OK button calls onErrorResolved, as the
     * other dialogs do.
     */
    private fun Context.showIncompatibleDialog(
        title: String,
        message: String
    ) {
        showDialog {
            setTitle(title)
            setMessage(message)
            setPositiveButton(context.getString(R.string.ok)) { view, _ ->
                view.dismiss()
                onErrorResolved()
            }
            setNegativeButton(context.getString(R.string.learn_more)) { view, _ ->
                dismissAndNavigate(view)
            }
        }
    }

    /**
     * Wraps the values in an AppErrorEvent and posts it on the shared event bus. Callers pass
     * either the localized message with a numeric code and isPromptUser true, or the error's
     * rawValue with a scan-type code and false.
     */
    private fun sendLoggingEvent(message: String, code: Int, category: Int, isPromptUser: Boolean) {
        Log.d(TAG, "sending LoggingEvent for errorCode:$code")
        val errorEvent = AppErrorEvent(
            message = message,
            code = code,
            category = category,
            isPromptUser = isPromptUser,
        )
        Bootstrapper.eventBus.sendEvent(errorEvent)
    }
}
