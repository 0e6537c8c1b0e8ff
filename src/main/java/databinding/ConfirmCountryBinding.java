package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/confirm_country.xml. */
public final class ConfirmCountryBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText edtCountryName;
    public final Button learnMoreBtn;
    public final Button btnConfirmCountry;

    private ConfirmCountryBinding(LinearLayout rootView, AppToolbarBinding toolbar, EditText edtCountryName,
            Button learnMoreBtn, Button btnConfirmCountry) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.edtCountryName = edtCountryName;
        this.learnMoreBtn = learnMoreBtn;
        this.btnConfirmCountry = btnConfirmCountry;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ConfirmCountryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.confirm_country, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ConfirmCountryBinding bind(View rootView) {
        return new ConfirmCountryBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.edtCountryName),
                rootView.findViewById(R.id.learnMoreBtn),
                rootView.findViewById(R.id.btnConfirmCountry));
    }
}
