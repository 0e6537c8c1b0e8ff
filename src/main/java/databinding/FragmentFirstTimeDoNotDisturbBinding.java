package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_first_time_do_not_disturb.xml. */
public final class FragmentFirstTimeDoNotDisturbBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final LottieAnimationView lottieAnimationView;
    public final TextView txtDoNotDisturbHeader;
    public final TextView txtDoNotDisturbTitle;
    public final Button btnNext;

    private FragmentFirstTimeDoNotDisturbBinding(LinearLayout rootView, AppToolbarBinding toolbar,
            LottieAnimationView lottieAnimationView, TextView txtDoNotDisturbHeader, TextView txtDoNotDisturbTitle,
            Button btnNext) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.lottieAnimationView = lottieAnimationView;
        this.txtDoNotDisturbHeader = txtDoNotDisturbHeader;
        this.txtDoNotDisturbTitle = txtDoNotDisturbTitle;
        this.btnNext = btnNext;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentFirstTimeDoNotDisturbBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_first_time_do_not_disturb, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentFirstTimeDoNotDisturbBinding bind(View rootView) {
        return new FragmentFirstTimeDoNotDisturbBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.lottieAnimationView),
                rootView.findViewById(R.id.txtDoNotDisturbHeader),
                rootView.findViewById(R.id.txtDoNotDisturbTitle),
                rootView.findViewById(R.id.btnNext));
    }
}
