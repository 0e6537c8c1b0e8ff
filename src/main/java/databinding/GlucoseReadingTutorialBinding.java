package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.freestylelibre3.app.es.R;

import me.relex.circleindicator.CircleIndicator3;

/** View binding for res/layout/glucose_reading_tutorial.xml. */
public final class GlucoseReadingTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ViewPager2 glucoseReadingViewPager;
    public final CircleIndicator3 glucoseReadingIndicator;

    private GlucoseReadingTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.glucoseReadingViewPager = rootView.findViewById(R.id.glucoseReadingViewPager);
        this.glucoseReadingIndicator = rootView.findViewById(R.id.glucoseReadingIndicator);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static GlucoseReadingTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.glucose_reading_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static GlucoseReadingTutorialBinding bind(View rootView) {
        return new GlucoseReadingTutorialBinding(rootView);
    }
}
