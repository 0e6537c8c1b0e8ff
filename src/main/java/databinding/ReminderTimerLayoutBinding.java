package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.reminders.view.CountDownTextView;

/** View binding for res/layout/reminder_timer_layout.xml (a timer row included by reminders.xml). */
public final class ReminderTimerLayoutBinding {
    private final ConstraintLayout rootView;
    public final ConstraintLayout reminderTimerConstraintLayout;
    public final TextView txtTimerLabel;
    public final CountDownTextView txtTimerCountDown;
    public final SwitchCompat timerSwitch;

    private ReminderTimerLayoutBinding(ConstraintLayout rootView, TextView txtTimerLabel,
            CountDownTextView txtTimerCountDown, SwitchCompat timerSwitch) {
        this.rootView = rootView;
        this.reminderTimerConstraintLayout = rootView;
        this.txtTimerLabel = txtTimerLabel;
        this.txtTimerCountDown = txtTimerCountDown;
        this.timerSwitch = timerSwitch;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ReminderTimerLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.reminder_timer_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ReminderTimerLayoutBinding bind(View rootView) {
        return new ReminderTimerLayoutBinding((ConstraintLayout) rootView,
                rootView.findViewById(R.id.txtTimerLabel),
                rootView.findViewById(R.id.txtTimerCountDown),
                rootView.findViewById(R.id.timerSwitch));
    }
}
