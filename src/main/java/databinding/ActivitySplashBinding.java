package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/activity_splash.xml. */
public final class ActivitySplashBinding {
    private final FrameLayout rootView;
    public final ImageView splashLogo;

    private ActivitySplashBinding(FrameLayout rootView, ImageView splashLogo) {
        this.rootView = rootView;
        this.splashLogo = splashLogo;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_splash, null, false));
    }

    public static ActivitySplashBinding bind(View rootView) {
        return new ActivitySplashBinding((FrameLayout) rootView, rootView.findViewById(R.id.splash_logo));
    }
}
