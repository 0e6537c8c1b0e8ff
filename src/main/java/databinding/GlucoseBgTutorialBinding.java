package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/glucose_bg_tutorial.xml. */
public final class GlucoseBgTutorialBinding {
    private final LinearLayout rootView;

    private GlucoseBgTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static GlucoseBgTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.glucose_bg_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static GlucoseBgTutorialBinding bind(View rootView) {
        return new GlucoseBgTutorialBinding(rootView);
    }
}
