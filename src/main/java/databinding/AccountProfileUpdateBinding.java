package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;
import com.google.android.material.textfield.TextInputLayout;

/** View binding for res/layout/account_profile_update.xml. */
public final class AccountProfileUpdateBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextInputLayout firstNameLayout;
    public final TextInputLayout lastNameLayout;
    public final TextInputLayout parentFirstNameLayout;
    public final TextInputLayout parentLastNameLayout;
    public final EditText edtUpdateProfileFirstName;
    public final EditText edtUpdateProfileLastName;
    public final EditText edtUpdateProfileParentFirstName;
    public final EditText edtUpdateProfileParentLastName;
    public final EditText edtUpdateProfileDateOfBirth;
    public final EditText edtUpdateProfileCountryName;
    public final EditText edtUpdateProfileEmail;
    public final EditText edtUpdateProfilePassword;
    public final Button btnSubmitUpdateProfile;
    public final ContentLoadingProgressBar progressBar;

    private AccountProfileUpdateBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = AppToolbarBinding.bind(root.findViewById(R.id.toolbar));
        firstNameLayout = root.findViewById(R.id.firstNameLayout);
        lastNameLayout = root.findViewById(R.id.lastNameLayout);
        parentFirstNameLayout = root.findViewById(R.id.parentFirstNameLayout);
        parentLastNameLayout = root.findViewById(R.id.parentLastNameLayout);
        edtUpdateProfileFirstName = root.findViewById(R.id.edtUpdateProfileFirstName);
        edtUpdateProfileLastName = root.findViewById(R.id.edtUpdateProfileLastName);
        edtUpdateProfileParentFirstName = root.findViewById(R.id.edtUpdateProfileParentFirstName);
        edtUpdateProfileParentLastName = root.findViewById(R.id.edtUpdateProfileParentLastName);
        edtUpdateProfileDateOfBirth = root.findViewById(R.id.edtUpdateProfileDateOfBirth);
        edtUpdateProfileCountryName = root.findViewById(R.id.edtUpdateProfileCountryName);
        edtUpdateProfileEmail = root.findViewById(R.id.edtUpdateProfileEmail);
        edtUpdateProfilePassword = root.findViewById(R.id.edtUpdateProfilePassword);
        btnSubmitUpdateProfile = root.findViewById(R.id.btnSubmitUpdateProfile);
        progressBar = root.findViewById(R.id.progressBar);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AccountProfileUpdateBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.account_profile_update, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AccountProfileUpdateBinding bind(View rootView) {
        return new AccountProfileUpdateBinding(rootView);
    }
}
