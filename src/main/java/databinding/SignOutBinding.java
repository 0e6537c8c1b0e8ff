package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;


/** View binding for res/layout/sign_out.xml. */
public final class SignOutBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final Button btnSignOut;
    public final ContentLoadingProgressBar progressBar;

    private SignOutBinding(LinearLayout rootView, AppToolbarBinding toolbar, Button btnSignOut, ContentLoadingProgressBar progressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.btnSignOut = btnSignOut;
        this.progressBar = progressBar;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SignOutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sign_out, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SignOutBinding bind(View rootView) {
        return new SignOutBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.btnSignOut),
                rootView.findViewById(R.id.progressBar));
    }
}
