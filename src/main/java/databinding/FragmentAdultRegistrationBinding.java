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

/** View binding for res/layout/fragment_adult_registration.xml. */
public final class FragmentAdultRegistrationBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText edtEmail;
    public final EditText edtPassword;
    public final EditText edtConfirmPassword;
    public final LinearLayout radioGroupLayout;
    public final RadioGroup accountContactOptIn;
    public final Button btnCreateAccount;
    public final ContentLoadingProgressBar progressBar;

    private FragmentAdultRegistrationBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = AppToolbarBinding.bind(root.findViewById(R.id.toolbar));
        edtEmail = root.findViewById(R.id.edtEmail);
        edtPassword = root.findViewById(R.id.edtPassword);
        edtConfirmPassword = root.findViewById(R.id.edtConfirmPassword);
        radioGroupLayout = root.findViewById(R.id.radioGroupLayout);
        accountContactOptIn = root.findViewById(R.id.accountContactOptIn);
        btnCreateAccount = root.findViewById(R.id.btnCreateAccount);
        progressBar = root.findViewById(R.id.progressBar);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAdultRegistrationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_adult_registration, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAdultRegistrationBinding bind(View rootView) {
        return new FragmentAdultRegistrationBinding(rootView);
    }
}
