package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/select_unit_of_measurement.xml. */
public final class SelectUnitOfMeasurementBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ProgressBar linearProgress;
    public final RadioGroup radioGroup;
    public final RadioButton mgPerDeciliter;
    public final RadioButton mmolPerLiter;
    public final Button btnUnitMeasurementNext;

    private SelectUnitOfMeasurementBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.linearProgress = rootView.findViewById(R.id.linearProgress);
        this.radioGroup = rootView.findViewById(R.id.radioGroup);
        this.mgPerDeciliter = rootView.findViewById(R.id.mgPerDeciliter);
        this.mmolPerLiter = rootView.findViewById(R.id.mmolPerLiter);
        this.btnUnitMeasurementNext = rootView.findViewById(R.id.btnUnitMeasurementNext);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SelectUnitOfMeasurementBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.select_unit_of_measurement, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SelectUnitOfMeasurementBinding bind(View rootView) {
        return new SelectUnitOfMeasurementBinding(rootView);
    }
}
