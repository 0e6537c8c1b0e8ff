package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_send_troubleshooting_data_opt_in.xml. */
public final class FragmentSendTroubleshootingDataOptInBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final Button btnViewPrivacyNotice;
    public final Button btnDecline;
    public final Button btnAccept;

    private FragmentSendTroubleshootingDataOptInBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.btnViewPrivacyNotice = rootView.findViewById(R.id.btnViewPrivacyNotice);
        this.btnDecline = rootView.findViewById(R.id.btnDecline);
        this.btnAccept = rootView.findViewById(R.id.btnAccept);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentSendTroubleshootingDataOptInBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_send_troubleshooting_data_opt_in, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentSendTroubleshootingDataOptInBinding bind(View rootView) {
        return new FragmentSendTroubleshootingDataOptInBinding(rootView);
    }
}
