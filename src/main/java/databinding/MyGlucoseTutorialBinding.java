package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/my_glucose_tutorial.xml. */
public final class MyGlucoseTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtGlucoseTutorialHeader;
    public final TextView txtBGGlucoseTitle;
    public final ImageView imgMyGlucoseBg;
    public final Button btnNext;

    private MyGlucoseTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtGlucoseTutorialHeader = rootView.findViewById(R.id.txtGlucoseTutorialHeader);
        this.txtBGGlucoseTitle = rootView.findViewById(R.id.txtBGGlucoseTitle);
        this.imgMyGlucoseBg = rootView.findViewById(R.id.imgMyGlucoseBg);
        this.btnNext = rootView.findViewById(R.id.btnNext);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MyGlucoseTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.my_glucose_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MyGlucoseTutorialBinding bind(View rootView) {
        return new MyGlucoseTutorialBinding(rootView);
    }
}
