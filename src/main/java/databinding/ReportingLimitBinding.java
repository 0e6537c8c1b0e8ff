package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.NonWrappingNumberPicker;

/** View binding for res/layout/reporting_limit.xml. */
public final class ReportingLimitBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView units;
    public final NonWrappingNumberPicker reportRangeLow;
    public final NonWrappingNumberPicker reportRangeHigh;
    public final Button btnReportSettingsSave;

    private ReportingLimitBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.units = rootView.findViewById(R.id.units);
        this.reportRangeLow = rootView.findViewById(R.id.reportRangeLow);
        this.reportRangeHigh = rootView.findViewById(R.id.reportRangeHigh);
        this.btnReportSettingsSave = rootView.findViewById(R.id.btnReportSettingsSave);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ReportingLimitBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.reporting_limit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ReportingLimitBinding bind(View rootView) {
        return new ReportingLimitBinding(rootView);
    }
}
