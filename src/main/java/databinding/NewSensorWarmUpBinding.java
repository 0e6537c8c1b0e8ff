package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/new_sensor_warm_up.xml. */
public final class NewSensorWarmUpBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ImageView alarmUnavailableBadge;
    public final TextView warmupTimeTextView;
    public final TextView warmupTimeRemainingTextView;

    private NewSensorWarmUpBinding(LinearLayout rootView, AppToolbarBinding toolbar, ImageView alarmUnavailableBadge,
            TextView warmupTimeTextView, TextView warmupTimeRemainingTextView) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.alarmUnavailableBadge = alarmUnavailableBadge;
        this.warmupTimeTextView = warmupTimeTextView;
        this.warmupTimeRemainingTextView = warmupTimeRemainingTextView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static NewSensorWarmUpBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.new_sensor_warm_up, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NewSensorWarmUpBinding bind(View rootView) {
        return new NewSensorWarmUpBinding((LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.alarmUnavailableBadge),
                rootView.findViewById(R.id.warmupTimeTextView),
                rootView.findViewById(R.id.warmupTimeRemainingTextView));
    }
}
