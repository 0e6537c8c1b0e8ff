package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/select_sensor_bottom_sheet.xml. */
public final class SelectSensorBottomSheetBinding {
    private final LinearLayout rootView;
    public final ImageView closeSelectSensorBottomDialog;
    public final TextView freestyleSensor;
    public final TextView freestyleSelectSensor;

    private SelectSensorBottomSheetBinding(LinearLayout rootView, ImageView closeSelectSensorBottomDialog,
            TextView freestyleSensor, TextView freestyleSelectSensor) {
        this.rootView = rootView;
        this.closeSelectSensorBottomDialog = closeSelectSensorBottomDialog;
        this.freestyleSensor = freestyleSensor;
        this.freestyleSelectSensor = freestyleSelectSensor;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SelectSensorBottomSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.select_sensor_bottom_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SelectSensorBottomSheetBinding bind(View rootView) {
        return new SelectSensorBottomSheetBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.closeSelectSensorBottomDialog),
                rootView.findViewById(R.id.freestyleSensor),
                rootView.findViewById(R.id.freestyleSelectSensor));
    }
}
