package com.renlalio.trident.app.services.notificationReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import reminders.ReminderAlarmHelper;

/**
 * Alarms do not survive a reboot: the active reminders are set again once the phone has started.
 */
public final class SystemBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderAlarmHelper.INSTANCE.rescheduleActiveReminders(context);
    }

}
