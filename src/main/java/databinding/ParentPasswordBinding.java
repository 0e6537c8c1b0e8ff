package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/parent_password.xml. */
public final class ParentPasswordBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText password;
    public final TextView forgotPassword;
    public final Button submitBtn;
    public final ContentLoadingProgressBar loadingProgressBar;

    private ParentPasswordBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = AppToolbarBinding.bind(root.findViewById(R.id.toolbar));
        password = root.findViewById(R.id.password);
        forgotPassword = root.findViewById(R.id.forgotPassword);
        submitBtn = root.findViewById(R.id.submitBtn);
        loadingProgressBar = root.findViewById(R.id.loadingProgressBar);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ParentPasswordBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.parent_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ParentPasswordBinding bind(View rootView) {
        return new ParentPasswordBinding(rootView);
    }
}
