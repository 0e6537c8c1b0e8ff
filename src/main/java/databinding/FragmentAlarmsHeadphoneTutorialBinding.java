package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_alarms_headphone_tutorial.xml. */
public final class FragmentAlarmsHeadphoneTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final Button btnNext;

    private FragmentAlarmsHeadphoneTutorialBinding(LinearLayout rootView, AppToolbarBinding toolbar, Button btnNext) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.btnNext = btnNext;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAlarmsHeadphoneTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_alarms_headphone_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAlarmsHeadphoneTutorialBinding bind(View rootView) {
        return new FragmentAlarmsHeadphoneTutorialBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.btnNext));
    }
}
