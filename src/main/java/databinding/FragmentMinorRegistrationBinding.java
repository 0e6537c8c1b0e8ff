package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_minor_registration.xml. */
public final class FragmentMinorRegistrationBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText edtGuardianFirstName;
    public final EditText edtGuardianLastName;
    public final EditText edtGuardianEmail;
    public final EditText edtMinorPassword;
    public final EditText edtMinorConfirmPassword;
    public final LinearLayout radioGroupLayout;
    public final RadioGroup accountContactOptIn;
    public final Button btnCreateAccount;
    public final ContentLoadingProgressBar progressBar;

    private FragmentMinorRegistrationBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = AppToolbarBinding.bind(root.findViewById(R.id.toolbar));
        edtGuardianFirstName = root.findViewById(R.id.edtGuardianFirstName);
        edtGuardianLastName = root.findViewById(R.id.edtGuardianLastName);
        edtGuardianEmail = root.findViewById(R.id.edtGuardianEmail);
        edtMinorPassword = root.findViewById(R.id.edtMinorPassword);
        edtMinorConfirmPassword = root.findViewById(R.id.edtMinorConfirmPassword);
        radioGroupLayout = root.findViewById(R.id.radioGroupLayout);
        accountContactOptIn = root.findViewById(R.id.accountContactOptIn);
        btnCreateAccount = root.findViewById(R.id.btnCreateAccount);
        progressBar = root.findViewById(R.id.progressBar);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentMinorRegistrationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_minor_registration, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentMinorRegistrationBinding bind(View rootView) {
        return new FragmentMinorRegistrationBinding(rootView);
    }
}
