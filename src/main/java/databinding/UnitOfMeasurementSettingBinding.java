package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/unit_of_measurement_setting.xml. */
public final class UnitOfMeasurementSettingBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtCountryName;
    public final TextView txtUnits;
    public final Button btnUnitMeasurementOk;

    private UnitOfMeasurementSettingBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtCountryName = rootView.findViewById(R.id.txtCountryName);
        this.txtUnits = rootView.findViewById(R.id.txtUnits);
        this.btnUnitMeasurementOk = rootView.findViewById(R.id.btnUnitMeasurementOk);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static UnitOfMeasurementSettingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.unit_of_measurement_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static UnitOfMeasurementSettingBinding bind(View rootView) {
        return new UnitOfMeasurementSettingBinding(rootView);
    }
}
