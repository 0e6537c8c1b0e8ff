package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_fixed_unit_of_measurement_tour.xml. */
public final class FragmentFixedUnitOfMeasurementTourBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtCountryName;
    public final TextView txtUnits;
    public final Button btnUnitMeasurementNext;

    private FragmentFixedUnitOfMeasurementTourBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtCountryName = rootView.findViewById(R.id.txtCountryName);
        this.txtUnits = rootView.findViewById(R.id.txtUnits);
        this.btnUnitMeasurementNext = rootView.findViewById(R.id.btnUnitMeasurementNext);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentFixedUnitOfMeasurementTourBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_fixed_unit_of_measurement_tour, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentFixedUnitOfMeasurementTourBinding bind(View rootView) {
        return new FragmentFixedUnitOfMeasurementTourBinding(rootView);
    }
}
