package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.NonWrappingNumberPicker;

/** View binding for res/layout/report_settings.xml. */
public final class ReportSettingsBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView units;
    public final NonWrappingNumberPicker reportRangeLow;
    public final NonWrappingNumberPicker reportRangeHigh;
    public final Button btnOpenReportingLimit;
    public final Button btnReportSettingsSave;

    private ReportSettingsBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.units = rootView.findViewById(R.id.units);
        this.reportRangeLow = rootView.findViewById(R.id.reportRangeLow);
        this.reportRangeHigh = rootView.findViewById(R.id.reportRangeHigh);
        this.btnOpenReportingLimit = rootView.findViewById(R.id.btnOpenReportingLimit);
        this.btnReportSettingsSave = rootView.findViewById(R.id.btnReportSettingsSave);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ReportSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.report_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ReportSettingsBinding bind(View rootView) {
        return new ReportSettingsBinding(rootView);
    }
}
