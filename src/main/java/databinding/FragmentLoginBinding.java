package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_login.xml. */
public final class FragmentLoginBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText edtEmail;
    public final EditText edtPassword;
    public final Button btnForgotPassword;
    public final Button btnLoginSignIn;
    public final Button btnLoginCreateAccount;
    public final ContentLoadingProgressBar progressBar;

    private FragmentLoginBinding(LinearLayout rootView, AppToolbarBinding toolbar, EditText edtEmail, EditText edtPassword,
            Button btnForgotPassword, Button btnLoginSignIn, Button btnLoginCreateAccount, ContentLoadingProgressBar progressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.edtEmail = edtEmail;
        this.edtPassword = edtPassword;
        this.btnForgotPassword = btnForgotPassword;
        this.btnLoginSignIn = btnLoginSignIn;
        this.btnLoginCreateAccount = btnLoginCreateAccount;
        this.progressBar = progressBar;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentLoginBinding bind(View rootView) {
        return new FragmentLoginBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.edtEmail),
                rootView.findViewById(R.id.edtPassword),
                rootView.findViewById(R.id.btnForgotPassword),
                rootView.findViewById(R.id.btnLoginSignIn),
                rootView.findViewById(R.id.btnLoginCreateAccount),
                rootView.findViewById(R.id.progressBar));
    }
}
