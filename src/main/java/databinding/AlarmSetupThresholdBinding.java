package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.NonWrappingNumberPicker;

/** View binding for res/layout/alarm_setup_threshold.xml. */
public final class AlarmSetupThresholdBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView topText;
    public final NonWrappingNumberPicker glucoseValuePicker;
    public final Button cancelAction;
    public final Button saveAction;

    private AlarmSetupThresholdBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.topText = rootView.findViewById(R.id.topText);
        this.glucoseValuePicker = rootView.findViewById(R.id.glucoseValuePicker);
        this.cancelAction = rootView.findViewById(R.id.cancelAction);
        this.saveAction = rootView.findViewById(R.id.saveAction);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AlarmSetupThresholdBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.alarm_setup_threshold, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AlarmSetupThresholdBinding bind(View rootView) {
        return new AlarmSetupThresholdBinding((LinearLayout) rootView);
    }
}
