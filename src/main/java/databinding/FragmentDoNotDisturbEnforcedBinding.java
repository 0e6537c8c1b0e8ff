package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_do_not_disturb_enforced.xml. */
public final class FragmentDoNotDisturbEnforcedBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ImageView imgTop;
    public final TextView txtDoNotDisturbEnforcedHeader;
    public final TextView txtDoNotDisturbEnforcedTitle;
    public final TextView txtDoNotDisturbEnforcedSubTitle;
    public final Button btnPhoneSettings;

    private FragmentDoNotDisturbEnforcedBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.imgTop = rootView.findViewById(R.id.imgTop);
        this.txtDoNotDisturbEnforcedHeader = rootView.findViewById(R.id.txtDoNotDisturbEnforcedHeader);
        this.txtDoNotDisturbEnforcedTitle = rootView.findViewById(R.id.txtDoNotDisturbEnforcedTitle);
        this.txtDoNotDisturbEnforcedSubTitle = rootView.findViewById(R.id.txtDoNotDisturbEnforcedSubTitle);
        this.btnPhoneSettings = rootView.findViewById(R.id.btnPhoneSettings);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentDoNotDisturbEnforcedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_do_not_disturb_enforced, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentDoNotDisturbEnforcedBinding bind(View rootView) {
        return new FragmentDoNotDisturbEnforcedBinding((LinearLayout) rootView);
    }
}
