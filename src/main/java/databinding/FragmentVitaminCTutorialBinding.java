package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_vitamin_c_tutorial.xml. */
public final class FragmentVitaminCTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtVitaminC;
    public final Button btnVitaminCNext;

    private FragmentVitaminCTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtVitaminC = rootView.findViewById(R.id.txtVitaminC);
        this.btnVitaminCNext = rootView.findViewById(R.id.btnVitaminCNext);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentVitaminCTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_vitamin_c_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentVitaminCTutorialBinding bind(View rootView) {
        return new FragmentVitaminCTutorialBinding(rootView);
    }
}
