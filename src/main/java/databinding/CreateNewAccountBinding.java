package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import com.google.android.material.textfield.TextInputLayout;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/create_new_account.xml. */
public final class CreateNewAccountBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText edtFirstName;
    public final EditText edtLastName;
    public final EditText edtDateOfBirth;
    public final TextInputLayout genderInputLayout;
    public final EditText edtGender;
    public final TextInputLayout placeOfBirthInputLayout;
    public final EditText edtPlaceOfBirth;
    public final TextInputLayout zipCodeInputLayout;
    public final EditText edtZipCode;
    public final Button btnDOBNext;
    public final ContentLoadingProgressBar progressBar;

    private CreateNewAccountBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = AppToolbarBinding.bind(root.findViewById(R.id.toolbar));
        edtFirstName = root.findViewById(R.id.edtFirstName);
        edtLastName = root.findViewById(R.id.edtLastName);
        edtDateOfBirth = root.findViewById(R.id.edtDateOfBirth);
        genderInputLayout = root.findViewById(R.id.genderInputLayout);
        edtGender = root.findViewById(R.id.edtGender);
        placeOfBirthInputLayout = root.findViewById(R.id.placeOfBirthInputLayout);
        edtPlaceOfBirth = root.findViewById(R.id.edtPlaceOfBirth);
        zipCodeInputLayout = root.findViewById(R.id.zipCodeInputLayout);
        edtZipCode = root.findViewById(R.id.edtZipCode);
        btnDOBNext = root.findViewById(R.id.btnDOBNext);
        progressBar = root.findViewById(R.id.progressBar);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static CreateNewAccountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.create_new_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CreateNewAccountBinding bind(View rootView) {
        return new CreateNewAccountBinding(rootView);
    }
}
