package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.freestylelibre3.app.es.R;

import me.relex.circleindicator.CircleIndicator;

/** View binding for res/layout/fragment_scan_sensor_tutorial.xml. */
public final class FragmentScanSensorTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ViewPager startSensorViewPager;
    public final CircleIndicator startSensorIndicator;

    private FragmentScanSensorTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.startSensorViewPager = rootView.findViewById(R.id.startSensorViewPager);
        this.startSensorIndicator = rootView.findViewById(R.id.startSensorIndicator);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentScanSensorTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_scan_sensor_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentScanSensorTutorialBinding bind(View rootView) {
        return new FragmentScanSensorTutorialBinding(rootView);
    }
}
