package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_alarm_setup_signal_loss.xml. */
public final class FragmentAlarmSetupSignalLossBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final SwitchCompat alarmSwitch;
    public final LinearLayout alarmSignalActionView;
    public final TextView alarmToneTextView;
    public final TextView txtDNDOverRide;
    public final SwitchCompat dndOverrideSwitch;

    private FragmentAlarmSetupSignalLossBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.alarmSwitch = rootView.findViewById(R.id.alarmSwitch);
        this.alarmSignalActionView = rootView.findViewById(R.id.alarmSignalActionView);
        this.alarmToneTextView = rootView.findViewById(R.id.alarmToneTextView);
        this.txtDNDOverRide = rootView.findViewById(R.id.txtDNDOverRide);
        this.dndOverrideSwitch = rootView.findViewById(R.id.dndOverrideSwitch);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAlarmSetupSignalLossBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_alarm_setup_signal_loss, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAlarmSetupSignalLossBinding bind(View rootView) {
        return new FragmentAlarmSetupSignalLossBinding((LinearLayout) rootView);
    }
}
