package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_account_options.xml. */
public final class FragmentAccountOptionsBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtSignOut;
    public final View signOutDivider;
    public final TextView txtDeleteAccount;

    private FragmentAccountOptionsBinding(LinearLayout rootView, AppToolbarBinding toolbar, TextView txtSignOut,
            View signOutDivider, TextView txtDeleteAccount) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.txtSignOut = txtSignOut;
        this.signOutDivider = signOutDivider;
        this.txtDeleteAccount = txtDeleteAccount;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAccountOptionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_account_options, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAccountOptionsBinding bind(View rootView) {
        return new FragmentAccountOptionsBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.txtSignOut),
                rootView.findViewById(R.id.signOutDivider),
                rootView.findViewById(R.id.txtDeleteAccount));
    }
}
