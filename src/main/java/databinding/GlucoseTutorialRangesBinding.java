package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/glucose_tutorial_ranges.xml. */
public final class GlucoseTutorialRangesBinding {
    private final LinearLayout rootView;
    public final TextView txtBGHighGlucose;
    public final TextView txtBetweenHighRange;
    public final TextView txtBetweenLowRange;
    public final TextView txtBGLowGlucose;

    private GlucoseTutorialRangesBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.txtBGHighGlucose = rootView.findViewById(R.id.txtBGHighGlucose);
        this.txtBetweenHighRange = rootView.findViewById(R.id.txtBetweenHighRange);
        this.txtBetweenLowRange = rootView.findViewById(R.id.txtBetweenLowRange);
        this.txtBGLowGlucose = rootView.findViewById(R.id.txtBGLowGlucose);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static GlucoseTutorialRangesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.glucose_tutorial_ranges, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static GlucoseTutorialRangesBinding bind(View rootView) {
        return new GlucoseTutorialRangesBinding(rootView);
    }
}
