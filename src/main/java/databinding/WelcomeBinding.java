package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.freestylelibre3.app.es.R;

import me.relex.circleindicator.CircleIndicator3;

/** View binding for res/layout/welcome.xml. */
public final class WelcomeBinding {
    private final FrameLayout rootView;
    public final LinearLayout mainAppTourContent;
    public final ViewPager2 welcomeViewPager;
    public final CircleIndicator3 appTourIndicator;
    public final LinearLayout signContentLayout;
    public final TextView btnAppTourSignIn;
    public final Button btnGetStartedNow;

    private WelcomeBinding(FrameLayout rootView, LinearLayout mainAppTourContent, ViewPager2 welcomeViewPager,
            CircleIndicator3 appTourIndicator, LinearLayout signContentLayout, TextView btnAppTourSignIn,
            Button btnGetStartedNow) {
        this.rootView = rootView;
        this.mainAppTourContent = mainAppTourContent;
        this.welcomeViewPager = welcomeViewPager;
        this.appTourIndicator = appTourIndicator;
        this.signContentLayout = signContentLayout;
        this.btnAppTourSignIn = btnAppTourSignIn;
        this.btnGetStartedNow = btnGetStartedNow;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static WelcomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.welcome, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static WelcomeBinding bind(View rootView) {
        return new WelcomeBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.mainAppTourContent),
                rootView.findViewById(R.id.welcomeViewPager),
                rootView.findViewById(R.id.appTourIndicator),
                rootView.findViewById(R.id.signContentLayout),
                rootView.findViewById(R.id.btnAppTourSignIn),
                rootView.findViewById(R.id.btnGetStartedNow));
    }
}
