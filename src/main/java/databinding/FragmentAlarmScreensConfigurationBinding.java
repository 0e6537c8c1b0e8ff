package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_alarm_screens_configuration.xml. */
public final class FragmentAlarmScreensConfigurationBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView alarmUnavailableBadge;
    public final RecyclerView alarmMenuList;
    public final Button btnLearnMore;

    private FragmentAlarmScreensConfigurationBinding(LinearLayout rootView, AppToolbarBinding toolbar,
            TextView alarmUnavailableBadge, RecyclerView alarmMenuList, Button btnLearnMore) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.alarmUnavailableBadge = alarmUnavailableBadge;
        this.alarmMenuList = alarmMenuList;
        this.btnLearnMore = btnLearnMore;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAlarmScreensConfigurationBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_alarm_screens_configuration, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAlarmScreensConfigurationBinding bind(View rootView) {
        return new FragmentAlarmScreensConfigurationBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.alarmUnavailableBadge),
                rootView.findViewById(R.id.alarmMenuList),
                rootView.findViewById(R.id.btnLearnMore));
    }
}
