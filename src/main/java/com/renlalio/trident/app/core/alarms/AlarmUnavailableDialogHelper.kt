/*
 * Turns an AlarmConditionFailure into a non-cancelable dialog that explains why alarms cannot fire
 * and, in some cases, sends the user to the matching settings screen.
 * handleAlarmUnavailableFailure is the single entry point: it dispatches on the failure subtype to
 * one private handler per case. Each handler first dismisses the dialog held in the companion
 * field and then stores its new dialog there. This lets callers re-report conditions as they
 * change, and lets dismissDialog close the latest dialog from any instance. Results from settings
 * screens return through the host activity's launcher, through the fragment's
 * startActivityForResult, or not at all when NotificationUtils opens the screen.
 */
package com.renlalio.trident.app.core.alarms

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NotificationUtils
import com.renlalio.trident.app.util.PermissionUtils
import com.freestylelibre3.app.es.R

/**
 * The activity is the dialog context and the source of strings. The fragment receives only the
 * battery-optimization result. The DnD and nearby-devices paths cast the activity to
 * TridentMainActivity, so it must be that type for those failures.
 */
class AlarmUnavailableDialogHelper(private val activity: Activity, private val fragment: Fragment) {
    companion object {
        // Shared across instances so only one alarm-unavailable dialog is shown at a time
        private var currentShownDialog: AlertDialog? = null
    }

    /**
     * The stored reference is not cleared, so a later call targets the same dialog again. Before
     * any dialog has been shown, the call does nothing.
     */
    fun dismissDialog() {
        currentShownDialog?.dismiss()
    }

    /**
     * Success only closes the current dialog and opens none, so a condition that has recovered
     * removes its warning. Every other subtype replaces the current dialog with its own.
     */
    fun handleAlarmUnavailableFailure(alarmConditionFailure: AlarmConditionFailure) {
        when (alarmConditionFailure) {
            is AlarmConditionFailure.DndAccessFailed -> handleDndAccessDenied(alarmConditionFailure)
            is AlarmConditionFailure.BluetoothFailed -> handleBluetoothNotEnabled(
                alarmConditionFailure
            )

            is AlarmConditionFailure.NotificationsOff -> handleNotificationsOff(
                alarmConditionFailure
            )

            is AlarmConditionFailure.SystemSoundMuted -> handleSystemSoundMuted(
                alarmConditionFailure
            )

            is AlarmConditionFailure.NotificationChannelFailed -> handleNotificationChannelFailed(
                alarmConditionFailure
            )

            is AlarmConditionFailure.BatteryOptimizationFailed -> handleBatteryOptimizationFailed(
                alarmConditionFailure
            )

            is AlarmConditionFailure.SeriousNotificationDndFailed -> handleSeriousNotificationDndFailed(
                alarmConditionFailure
            )

            is AlarmConditionFailure.SensorActiveFailed -> handleSensorActiveFailed(
                alarmConditionFailure
            )

            is AlarmConditionFailure.SensorSignalFailed -> handleSensorSignalFailed(
                alarmConditionFailure
            )

            is AlarmConditionFailure.NearByDevicesFailed -> handleNearByDevicesNotEnabled(
                alarmConditionFailure
            )

            is AlarmConditionFailure.Success -> currentShownDialog?.dismiss()
        }
    }

    /**
     * A new dialog appears only when NotificationUtils.isAlarmsUnavailableDnd() returns false.
     * When it returns true, the earlier dialog is still dismissed but nothing replaces it, and
     * currentShownDialog keeps pointing at the dismissed one.
     */
    private fun handleDndAccessDenied(failed: AlarmConditionFailure.DndAccessFailed) {
        currentShownDialog?.dismiss()

        if (!NotificationUtils.isAlarmsUnavailableDnd()) {
            currentShownDialog = DialogUtils.showDialog(activity) {
                setTitle(activity.getString(R.string.alarms_unavailable_title))
                setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
                setMessage(activity.getString(R.string.alarms_unavailable_dnd_access))
                setCancelable(false)
                setPositiveButton(R.string.nav_phone_settings) { dialog, _ ->
                    dialog.dismiss()

                    // The failure's request code travels as an intent extra. The intent goes
                    // through the activity's result launcher, so the outcome returns to
                    // TridentMainActivity rather than to the fragment.
                    val requestCode = failed.requestCode

                    val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        .putExtra("EXTRA_REQUEST_CODE", requestCode)
                    // This cast requires the helper's activity to be TridentMainActivity; any
                    // other Activity throws ClassCastException when the button is pressed.
                    val startActivityResultLauncher =
                        (activity as TridentMainActivity).startActivityResultLauncher
                    startActivityResultLauncher.launch(intent)
                }
                setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            }
        }
    }

    /**
     * Informational only: the single OK button links to no Bluetooth settings, and the text comes
     * from the failure's msg.
     */
    private fun handleBluetoothNotEnabled(failed: AlarmConditionFailure.BluetoothFailed) {
        currentShownDialog?.dismiss()

        currentShownDialog = DialogUtils.showDialog(activity) {
            setTitle(activity.getString(R.string.enable_bluetooth_title))
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setCancelable(false)

            val tv = TextView(context).apply {
                typeface = Typeface.createFromAsset(
                    context.assets,
                    "fonts/SourceSansPro-Regular.ttf"
                )
            }
            setMessage(failed.msg)

            setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
        }
    }

    private fun handleNotificationsOff(off: AlarmConditionFailure.NotificationsOff) {
        currentShownDialog?.dismiss()

        // Offers Cancel and Settings. Settings dismisses the dialog first, then opens the
        // app-level notification settings through NotificationUtils.
        currentShownDialog = DialogUtils.showDialog(activity) {
            setTitle(activity.getString(R.string.alarms_unavailable_title))
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setMessage(off.msg)

            setCancelable(false)
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            setPositiveButton(activity.getString(R.string.settingsMenuTitle)) { dialog, _ ->
                dialog.dismiss()
                NotificationUtils.openAppNotificationSettings()
            }
        }
    }

    private fun handleSystemSoundMuted(muted: AlarmConditionFailure.SystemSoundMuted) {
        currentShownDialog?.dismiss()

        currentShownDialog = DialogUtils.showDialog(activity) {
            // Uses the "_off" title and offers only OK, so unmuting is left to the user without
            // any redirect.
            setTitle(activity.getString(R.string.alarms_unavailable_title_off))
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setMessage(muted.msg)

            setCancelable(false)
            setPositiveButton(activity.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        }
    }

    private fun handleNotificationChannelFailed(failed: AlarmConditionFailure.NotificationChannelFailed) {
        currentShownDialog?.dismiss()

        // Same buttons and destination as the notifications-off dialog, but the title and button
        // labels are passed as resource ids instead of resolved strings.
        currentShownDialog = DialogUtils.showDialog(activity) {
            setTitle(R.string.alarms_unavailable_title)
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setMessage(failed.msg)
            setCancelable(false)
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            setPositiveButton(R.string.settingsMenuTitle) { dialog, _ ->
                dialog.dismiss()
                NotificationUtils.openAppNotificationSettings()
            }
        }
    }

    private fun handleBatteryOptimizationFailed(failed: AlarmConditionFailure.BatteryOptimizationFailed) {
        currentShownDialog?.dismiss()

        currentShownDialog = DialogUtils.showDialog(activity) {
            setTitle(activity.getString(R.string.battery_optimization_on))
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setMessage(failed.msg)
            setCancelable(false)
            // Next is the only button. Because the dialog is not cancelable, pressing Next is the
            // only way to close it, and doing so always launches the battery-optimization screen.
            setPositiveButton(activity.getString(R.string.next)) { dialog, _ ->
                dialog.dismiss()
                val intent = PermissionUtils.createIgnoreBatteryOptimizationIntent
                // Started through the fragment with the failure's request code, so the outcome
                // arrives in the fragment's onActivityResult, matched by that code, rather than at
                // the activity launcher the DnD case uses.
                fragment.startActivityForResult(intent, failed.requestCode)
            }
        }
    }

    private fun handleSeriousNotificationDndFailed(failed: AlarmConditionFailure.SeriousNotificationDndFailed) {
        currentShownDialog?.dismiss()

        currentShownDialog = DialogUtils.showDialog(activity) {
            setTitle(activity.getString(R.string.alarms_unavailable_serious_low))
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setMessage(failed.msg)
            setCancelable(false)
            setNegativeButton(activity.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            setPositiveButton(activity.getString(R.string.settings)) { dialog, _ ->
                dialog.dismiss()
                // Opens the settings for the one notification channel named by failed.channelId,
                // instead of the app-wide notification settings the other two Settings buttons
                // use.
                NotificationUtils.openChannelSettings(activity, failed.channelId)
            }
        }
    }

    /**
     * Sensor-active and sensor-signal failures are purely informational. They share the same
     * shape, a message from the failure and a single OK, and differ only in title.
     */
    private fun handleSensorActiveFailed(failed: AlarmConditionFailure.SensorActiveFailed) {
        currentShownDialog?.dismiss()

        currentShownDialog = DialogUtils.showDialog(activity) {
            setCancelable(false)
            setTitle(activity.getString(R.string.alarms_unavailable_title))
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setMessage(failed.msg)

            setCancelable(false)
            setPositiveButton(activity.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        }
    }

    private fun handleSensorSignalFailed(failed: AlarmConditionFailure.SensorSignalFailed) {
        currentShownDialog?.dismiss()

        currentShownDialog = DialogUtils.showDialog(activity) {
            // The signal-loss title replaces the generic alarms-unavailable title used for the
            // sensor-active case.
            setTitle(activity.getString(R.string.signal_loss_title))
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setMessage(failed.msg)

            setCancelable(false)
            setPositiveButton(activity.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        }
    }

    private fun handleNearByDevicesNotEnabled(failed: AlarmConditionFailure.NearByDevicesFailed) {
        currentShownDialog?.dismiss()

        currentShownDialog = DialogUtils.showDialog(activity) {
            // The title is given as a resource id, while the Cancel label below is resolved
            // through the builder's own context.
            setTitle(R.string.allow_nearby_device_title)
            setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            setCancelable(false)
            val tv = TextView(context).apply {
                typeface = Typeface.createFromAsset(
                    context.assets,
                    "fonts/SourceSansPro-Regular.ttf"
                )
            }
            setMessage(failed.msg)

            // Unlike every other handler, this one starts the permission request or settings
            // redirect before dismissing the dialog. It also casts the activity, so it needs
            // TridentMainActivity just like the DnD path.
            setPositiveButton(R.string.next) { dialog, _ ->
                PermissionUtils.requestBluetoothConnectOrSettings(activity as TridentMainActivity)
                dialog.dismiss()
            }
            setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
        }
    }

}
