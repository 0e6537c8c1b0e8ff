package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_change_password.xml. */
public final class FragmentChangePasswordBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText edtCurrentPassword;
    public final EditText edtNewPassword;
    public final EditText edtConfirmPassword;
    public final Button btnChangePasswordSubmit;
    public final Button btnChangePasswordCancel;
    public final ContentLoadingProgressBar progressBar;

    private FragmentChangePasswordBinding(LinearLayout rootView, AppToolbarBinding toolbar, EditText edtCurrentPassword,
            EditText edtNewPassword, EditText edtConfirmPassword, Button btnChangePasswordSubmit,
            Button btnChangePasswordCancel, ContentLoadingProgressBar progressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.edtCurrentPassword = edtCurrentPassword;
        this.edtNewPassword = edtNewPassword;
        this.edtConfirmPassword = edtConfirmPassword;
        this.btnChangePasswordSubmit = btnChangePasswordSubmit;
        this.btnChangePasswordCancel = btnChangePasswordCancel;
        this.progressBar = progressBar;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentChangePasswordBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_change_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentChangePasswordBinding bind(View rootView) {
        return new FragmentChangePasswordBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.edtCurrentPassword),
                rootView.findViewById(R.id.edtNewPassword),
                rootView.findViewById(R.id.edtConfirmPassword),
                rootView.findViewById(R.id.btnChangePasswordSubmit),
                rootView.findViewById(R.id.btnChangePasswordCancel),
                rootView.findViewById(R.id.progressBar));
    }
}
