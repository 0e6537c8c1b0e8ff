package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.glucose.GlucoseStateLayout;
import com.renlalio.trident.app.views.charts.GlucoseGraphView;

/** View binding for res/layout/dashboard_fragment.xml. */
public final class DashboardFragmentBinding {
    private final LinearLayout rootView;
    public final GlucoseStateLayout glucoseBanner;
    public final TextView glucoseValue;
    public final TextView glucoseUnit;
    public final ImageView trendArrow;
    public final TextView bannerMessage;
    public final Button buttonSetReminder;
    public final Button buttonAddNote;
    public final GlucoseGraphView glucoseGraph;

    private DashboardFragmentBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.glucoseBanner = rootView.findViewById(R.id.glucoseBanner);
        this.glucoseValue = rootView.findViewById(R.id.glucoseValue);
        this.glucoseUnit = rootView.findViewById(R.id.glucoseUnit);
        this.trendArrow = rootView.findViewById(R.id.trendArrow);
        this.bannerMessage = rootView.findViewById(R.id.bannerMessage);
        this.buttonSetReminder = rootView.findViewById(R.id.buttonSetReminder);
        this.buttonAddNote = rootView.findViewById(R.id.buttonAddNote);
        this.glucoseGraph = rootView.findViewById(R.id.glucoseGraph);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DashboardFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dashboard_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DashboardFragmentBinding bind(View rootView) {
        return new DashboardFragmentBinding((LinearLayout) rootView);
    }
}
