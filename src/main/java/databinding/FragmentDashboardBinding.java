package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_dashboard.xml (the delete-account password screen). */
public final class FragmentDashboardBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText edtDeleteAccountPassword;
    public final Button btnDeleteAccount;
    public final ContentLoadingProgressBar progressBar;

    private FragmentDashboardBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = AppToolbarBinding.bind(root.findViewById(R.id.toolbar));
        edtDeleteAccountPassword = root.findViewById(R.id.edtDeleteAccountPassword);
        btnDeleteAccount = root.findViewById(R.id.btnDeleteAccount);
        progressBar = root.findViewById(R.id.progressBar);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentDashboardBinding bind(View rootView) {
        return new FragmentDashboardBinding(rootView);
    }
}
