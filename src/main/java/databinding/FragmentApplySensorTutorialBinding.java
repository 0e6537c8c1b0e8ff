package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.freestylelibre3.app.es.R;

import me.relex.circleindicator.CircleIndicator3;

/** View binding for res/layout/fragment_apply_sensor_tutorial.xml. */
public final class FragmentApplySensorTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ViewPager2 applySensorViewPager;
    public final CircleIndicator3 applySensorIndicator;

    private FragmentApplySensorTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.applySensorViewPager = rootView.findViewById(R.id.applySensorViewPager);
        this.applySensorIndicator = rootView.findViewById(R.id.applySensorIndicator);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentApplySensorTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_apply_sensor_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentApplySensorTutorialBinding bind(View rootView) {
        return new FragmentApplySensorTutorialBinding(rootView);
    }
}
