package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import com.airbnb.lottie.LottieAnimationView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/glucose_reading_welcome_tutorial.xml. */
public final class GlucoseReadingWelcomeTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final LottieAnimationView lottieAnimationView;
    public final Button btnNext;

    private GlucoseReadingWelcomeTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.lottieAnimationView = rootView.findViewById(R.id.lottieAnimationView);
        this.btnNext = rootView.findViewById(R.id.btnNext);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static GlucoseReadingWelcomeTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.glucose_reading_welcome_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static GlucoseReadingWelcomeTutorialBinding bind(View rootView) {
        return new GlucoseReadingWelcomeTutorialBinding(rootView);
    }
}
