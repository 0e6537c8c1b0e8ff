package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/country_picker_item.xml (a country row of the place-of-birth picker). */
public final class CountryPickerItemBinding {
    private final TextView rootView;
    public final TextView txtCountryFilterName;

    private CountryPickerItemBinding(View root) {
        rootView = (TextView) root;
        txtCountryFilterName = root.findViewById(R.id.txtCountryFilterName);
    }

    public TextView getRoot() {
        return rootView;
    }

    public static CountryPickerItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.country_picker_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CountryPickerItemBinding bind(View rootView) {
        return new CountryPickerItemBinding(rootView);
    }
}
