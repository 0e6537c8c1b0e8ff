package com.renlalio.trident.app.services.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlalio.trident.app.database.DatabaseListener;
import com.renlalio.trident.app.frameworks.core.AppClock;
import com.renlalio.trident.app.util.CurrentUser;

import reminders.ReminderAlarmHelper;

/**
 * Class to handle the time zone change event
 */
public final class TimeZoneChangedReceiver extends BroadcastReceiver {

    private String TAG;

    private static native Object[] $llbaejwufq$B141811ae();

    private static native void $llbaejwufq$E141811ae(Object receiver, Object state);

    public TimeZoneChangedReceiver() {
        super();
    }

    /**
     * The state passed here is handed to $llbaejwufq$E141811ae together with this, only after
     * super() has returned.
     */
    private TimeZoneChangedReceiver(Object[] state) {
        super();
        $llbaejwufq$E141811ae(this, state);
    }

    public final native String getTAG();

    /**
     * The change is recorded with the new zone, and reminders keep their time of day in it, so
     * every active one is set again.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseListener.INSTANCE.addTimeZoneChange(AppClock.getCurrentTime(), CurrentUser.user().getID());
        ReminderAlarmHelper.INSTANCE.rescheduleActiveReminders(context);
    }


}
