package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_glucose_bg_color_tutorial.xml. */
public final class FragmentGlucoseBgColorTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtBGGlucoseTutorialHeader;
    public final TextView txtGlucoseBGTutorial;
    public final Button btnNext;
    public final GlucoseTutorialRangesBinding glucoseTutorial;
    public final GlucoseBgTutorialBinding glucoseBGTutorial;

    private FragmentGlucoseBgColorTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtBGGlucoseTutorialHeader = rootView.findViewById(R.id.txtBGGlucoseTutorialHeader);
        this.txtGlucoseBGTutorial = rootView.findViewById(R.id.txtGlucoseBGTutorial);
        this.btnNext = rootView.findViewById(R.id.btnNext);
        this.glucoseTutorial = GlucoseTutorialRangesBinding.bind(rootView.findViewById(R.id.glucoseTutorial));
        this.glucoseBGTutorial = GlucoseBgTutorialBinding.bind(rootView.findViewById(R.id.glucoseBGTutorial));
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentGlucoseBgColorTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_glucose_bg_color_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentGlucoseBgColorTutorialBinding bind(View rootView) {
        return new FragmentGlucoseBgColorTutorialBinding(rootView);
    }
}
