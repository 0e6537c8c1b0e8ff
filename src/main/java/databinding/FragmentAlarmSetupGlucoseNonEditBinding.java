package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_alarm_setup_glucose_non_edit.xml. */
public final class FragmentAlarmSetupGlucoseNonEditBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView alarmName;
    public final LinearLayout alarmGlucoseActionView;
    public final TextView glucoseValueStateText;
    public final TextView glucoseValueTextView;
    public final TextView alarmToneTextView;
    public final TextView txtDNDOverRide;

    private FragmentAlarmSetupGlucoseNonEditBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.alarmName = rootView.findViewById(R.id.alarmName);
        this.alarmGlucoseActionView = rootView.findViewById(R.id.alarmGlucoseActionView);
        this.glucoseValueStateText = rootView.findViewById(R.id.glucoseValueStateText);
        this.glucoseValueTextView = rootView.findViewById(R.id.glucoseValueTextView);
        this.alarmToneTextView = rootView.findViewById(R.id.alarmToneTextView);
        this.txtDNDOverRide = rootView.findViewById(R.id.txtDNDOverRide);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAlarmSetupGlucoseNonEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_alarm_setup_glucose_non_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAlarmSetupGlucoseNonEditBinding bind(View rootView) {
        return new FragmentAlarmSetupGlucoseNonEditBinding((LinearLayout) rootView);
    }
}
