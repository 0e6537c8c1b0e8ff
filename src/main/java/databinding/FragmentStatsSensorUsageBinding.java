package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_stats_sensor_usage.xml. */
public final class FragmentStatsSensorUsageBinding {
    private final LinearLayout rootView;
    public final TextView percentageTimeSensorIsActive;
    public final TextView totalViews;
    public final TextView averageViewsPerDay;
    public final LinearLayout SensorUsageReportViewsGroup;

    private FragmentStatsSensorUsageBinding(LinearLayout rootView, TextView percentageTimeSensorIsActive, TextView totalViews,
            TextView averageViewsPerDay, LinearLayout sensorUsageReportViewsGroup) {
        this.rootView = rootView;
        this.percentageTimeSensorIsActive = percentageTimeSensorIsActive;
        this.totalViews = totalViews;
        this.averageViewsPerDay = averageViewsPerDay;
        this.SensorUsageReportViewsGroup = sensorUsageReportViewsGroup;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentStatsSensorUsageBinding bind(View rootView) {
        return new FragmentStatsSensorUsageBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.percentageTimeSensorIsActive),
                rootView.findViewById(R.id.totalViews),
                rootView.findViewById(R.id.averageViewsPerDay),
                rootView.findViewById(R.id.SensorUsageReportViewsGroup));
    }
}
