package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_delete_account.xml. */
public final class FragmentDeleteAccountBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final Button btnDeleteAccountYes;
    public final Button btnDeleteAccountNo;

    private FragmentDeleteAccountBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = AppToolbarBinding.bind(root.findViewById(R.id.toolbar));
        btnDeleteAccountYes = root.findViewById(R.id.btnDeleteAccountYes);
        btnDeleteAccountNo = root.findViewById(R.id.btnDeleteAccountNo);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentDeleteAccountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_delete_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentDeleteAccountBinding bind(View rootView) {
        return new FragmentDeleteAccountBinding(rootView);
    }
}
