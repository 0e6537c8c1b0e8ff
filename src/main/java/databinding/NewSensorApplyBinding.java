package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/new_sensor_apply.xml. */
public final class NewSensorApplyBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ImageView alarmUnavailableBadge;
    public final TextView applyNewSensorDetailText;
    public final TextView applyNewSensorBottomDetailText;
    public final TextView howToApplySensorLabel;
    public final Button nextBtn;

    private NewSensorApplyBinding(LinearLayout rootView, AppToolbarBinding toolbar, ImageView alarmUnavailableBadge,
            TextView applyNewSensorDetailText, TextView applyNewSensorBottomDetailText,
            TextView howToApplySensorLabel, Button nextBtn) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.alarmUnavailableBadge = alarmUnavailableBadge;
        this.applyNewSensorDetailText = applyNewSensorDetailText;
        this.applyNewSensorBottomDetailText = applyNewSensorBottomDetailText;
        this.howToApplySensorLabel = howToApplySensorLabel;
        this.nextBtn = nextBtn;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static NewSensorApplyBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.new_sensor_apply, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NewSensorApplyBinding bind(View rootView) {
        return new NewSensorApplyBinding((LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.alarmUnavailableBadge),
                rootView.findViewById(R.id.applyNewSensorDetailText),
                rootView.findViewById(R.id.applyNewSensorBottomDetailText),
                rootView.findViewById(R.id.howToApplySensorLabel),
                rootView.findViewById(R.id.nextBtn));
    }
}
