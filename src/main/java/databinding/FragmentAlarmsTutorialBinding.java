package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_alarms_tutorial.xml. */
public final class FragmentAlarmsTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final LottieAnimationView lottieAnimationView;
    public final TextView txtGlucoseAlarmHeader;
    public final TextView txtGlucoseAlarmTitle;
    public final TextView txtGlucoseAlarmSubTitle;
    public final Button btnNext;

    private FragmentAlarmsTutorialBinding(LinearLayout rootView, AppToolbarBinding toolbar,
            LottieAnimationView lottieAnimationView, TextView txtGlucoseAlarmHeader, TextView txtGlucoseAlarmTitle,
            TextView txtGlucoseAlarmSubTitle, Button btnNext) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.lottieAnimationView = lottieAnimationView;
        this.txtGlucoseAlarmHeader = txtGlucoseAlarmHeader;
        this.txtGlucoseAlarmTitle = txtGlucoseAlarmTitle;
        this.txtGlucoseAlarmSubTitle = txtGlucoseAlarmSubTitle;
        this.btnNext = btnNext;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAlarmsTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_alarms_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAlarmsTutorialBinding bind(View rootView) {
        return new FragmentAlarmsTutorialBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.lottieAnimationView),
                rootView.findViewById(R.id.txtGlucoseAlarmHeader),
                rootView.findViewById(R.id.txtGlucoseAlarmTitle),
                rootView.findViewById(R.id.txtGlucoseAlarmSubTitle),
                rootView.findViewById(R.id.btnNext));
    }
}
