package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/content_alarm_setup_glucose.xml. */
public final class ContentAlarmSetupGlucoseBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView topText;
    public final SwitchCompat alarmSwitch;
    public final LinearLayout alarmGlucoseActionView;
    public final LinearLayout setupAlarmAction;
    public final TextView glucoseValueStateText;
    public final TextView glucoseValueTextView;
    public final TextView alarmToneTextView;
    public final TextView txtDNDOverRide;
    public final SwitchCompat dndOverrideSwitch;

    private ContentAlarmSetupGlucoseBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.topText = rootView.findViewById(R.id.topText);
        this.alarmSwitch = rootView.findViewById(R.id.alarmSwitch);
        this.alarmGlucoseActionView = rootView.findViewById(R.id.alarmGlucoseActionView);
        this.setupAlarmAction = rootView.findViewById(R.id.setupAlarmAction);
        this.glucoseValueStateText = rootView.findViewById(R.id.glucoseValueStateText);
        this.glucoseValueTextView = rootView.findViewById(R.id.glucoseValueTextView);
        this.alarmToneTextView = rootView.findViewById(R.id.alarmToneTextView);
        this.txtDNDOverRide = rootView.findViewById(R.id.txtDNDOverRide);
        this.dndOverrideSwitch = rootView.findViewById(R.id.dndOverrideSwitch);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ContentAlarmSetupGlucoseBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.content_alarm_setup_glucose, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ContentAlarmSetupGlucoseBinding bind(View rootView) {
        return new ContentAlarmSetupGlucoseBinding((LinearLayout) rootView);
    }
}
