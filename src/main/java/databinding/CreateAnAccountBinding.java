package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/create_an_account.xml. */
public final class CreateAnAccountBinding {
    private final FrameLayout rootView;
    public final CreateAnAccountToolbarBinding toolbar;
    public final Button btnCreateAnAccount;
    public final Button signIn;
    public final ProgressBar loadingProgressBar;

    private CreateAnAccountBinding(FrameLayout rootView, CreateAnAccountToolbarBinding toolbar, Button btnCreateAnAccount,
            Button signIn, ProgressBar loadingProgressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.btnCreateAnAccount = btnCreateAnAccount;
        this.signIn = signIn;
        this.loadingProgressBar = loadingProgressBar;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static CreateAnAccountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.create_an_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CreateAnAccountBinding bind(View rootView) {
        return new CreateAnAccountBinding(
                (FrameLayout) rootView,
                CreateAnAccountToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.btnCreateAnAccount),
                rootView.findViewById(R.id.signIn),
                rootView.findViewById(R.id.loadingProgressBar));
    }
}
