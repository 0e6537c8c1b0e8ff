package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/string_picker.xml. */
public final class StringPickerBinding {
    private final TextView rootView;
    public final TextView txtPickerFilterName;

    private StringPickerBinding(View root) {
        rootView = (TextView) root;
        txtPickerFilterName = root.findViewById(R.id.txtPickerFilterName);
    }

    public TextView getRoot() {
        return rootView;
    }

    public static StringPickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.string_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static StringPickerBinding bind(View rootView) {
        return new StringPickerBinding(rootView);
    }
}
