package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_new_sensor_scan.xml. */
public final class FragmentNewSensorScanBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ImageView alarmUnavailableBadge;
    public final TextView helpItemTitleScanSensorLabel;
    public final Button backBtn;

    private FragmentNewSensorScanBinding(LinearLayout rootView, AppToolbarBinding toolbar, ImageView alarmUnavailableBadge,
            TextView helpItemTitleScanSensorLabel, Button backBtn) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.alarmUnavailableBadge = alarmUnavailableBadge;
        this.helpItemTitleScanSensorLabel = helpItemTitleScanSensorLabel;
        this.backBtn = backBtn;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentNewSensorScanBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_new_sensor_scan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentNewSensorScanBinding bind(View rootView) {
        return new FragmentNewSensorScanBinding((LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.alarmUnavailableBadge),
                rootView.findViewById(R.id.helpItemTitleScanSensorLabel),
                rootView.findViewById(R.id.backBtn));
    }
}
