package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.freestylelibre3.app.es.R;

import me.relex.circleindicator.CircleIndicator3;

/** View binding for res/layout/alarm_tutorial.xml. */
public final class AlarmTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ViewPager2 alarmTutorialViewPager;
    public final CircleIndicator3 alarmTutorialIndicator;

    private AlarmTutorialBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.alarmTutorialViewPager = rootView.findViewById(R.id.alarmTutorialViewPager);
        this.alarmTutorialIndicator = rootView.findViewById(R.id.alarmTutorialIndicator);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AlarmTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.alarm_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AlarmTutorialBinding bind(View rootView) {
        return new AlarmTutorialBinding((LinearLayout) rootView);
    }
}
