package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_stats_glucose_management_indicator.xml. */
public final class GlucoseManagementIndicatorBinding {
    private final LinearLayout rootView;
    public final TextView gmiPercent;
    public final TextView units;
    public final LinearLayout percentLayout;
    public final TextView gmiReportTitle;

    private GlucoseManagementIndicatorBinding(LinearLayout rootView, TextView gmiPercent, TextView units,
            LinearLayout percentLayout, TextView gmiReportTitle) {
        this.rootView = rootView;
        this.gmiPercent = gmiPercent;
        this.units = units;
        this.percentLayout = percentLayout;
        this.gmiReportTitle = gmiReportTitle;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static GlucoseManagementIndicatorBinding bind(View rootView) {
        return new GlucoseManagementIndicatorBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.gmiPercent),
                rootView.findViewById(R.id.units),
                rootView.findViewById(R.id.percentLayout),
                rootView.findViewById(R.id.gmiReportTitle));
    }
}
