package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/welcome_tutorial.xml. */
public final class WelcomeTutorialBinding {
    private final LinearLayout rootView;
    public final Button btnGetStarted;
    public final TextView txtSafetyInformation;

    private WelcomeTutorialBinding(LinearLayout rootView, Button btnGetStarted, TextView txtSafetyInformation) {
        this.rootView = rootView;
        this.btnGetStarted = btnGetStarted;
        this.txtSafetyInformation = txtSafetyInformation;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static WelcomeTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.welcome_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static WelcomeTutorialBinding bind(View rootView) {
        return new WelcomeTutorialBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.btnGetStarted), rootView.findViewById(R.id.txtSafetyInformation));
    }
}
