/*
 * Configures an alert dialog which says alarms are unavailable and asks the user to enable
 * notifications. The dialog is not cancelable, so it closes only through its buttons. Cancel just
 * dismisses it. The settings button dismisses it and then opens either the settings for the missed
 * notification's channel or, when no channel id is known, the app-wide notification settings.
 */
package com.renlalio.trident.app.activities

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.renlalio.trident.app.core.alarms.MissedNotificationInfo
import com.renlalio.trident.app.util.NotificationUtils
import com.freestylelibre3.app.es.R

class MissedNotificationDialog(
    val missedNotification: MissedNotificationInfo,
    val activity: TridentMainActivity
) : (AlertDialog.Builder) -> Unit {
    /**
     * Only fills in the builder, so creating and showing the dialog is left to the caller.
     */
    override operator fun invoke(builder: AlertDialog.Builder) {
        builder.setTitle(R.string.alarms_unavailable_title)
            .setCancelable(false)
            .setMessage(R.string.enable_notifications_msg)
            .setIcon(R.drawable.ic_svg_icon_alarm_unavailable)
            .setNegativeButton(
                R.string.cancel_UPPERCASE,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                }
            )
            .setPositiveButton(
                R.string.nav_phone_settings,
                DialogInterface.OnClickListener { di, i ->
                    openNotificationSettings(
                        missedNotification = missedNotification,
                        _activity = activity,
                        di = di,
                        which = i
                    )
                }
            )
    }

    companion object {
        private fun openNotificationSettings(
            missedNotification: MissedNotificationInfo,
            _activity: TridentMainActivity,
            di: DialogInterface,
            which: Int
        ) {
            di.dismiss()
            // A null channelId leaves no specific channel to open, so the app-level notification
            // screen is used instead.
            if (missedNotification.channelId != null) {
                NotificationUtils.openChannelSettings(
                    _activity,
                    missedNotification.channelId
                )
            } else {
                NotificationUtils.openAppNotificationSettings()
            }
        }
    }
}
