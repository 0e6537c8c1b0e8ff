package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.AppToolbar;

/** View binding for res/layout/create_an_account_toolbar.xml (the toolbar with a skip link). */
public final class CreateAnAccountToolbarBinding {
    private final AppToolbar rootView;
    public final AppToolbar toolbarLayout;
    public final ImageView navigationIconImageView;
    public final TextView pageTitle;
    public final TextView skipCreateAnAccountTextView;

    private CreateAnAccountToolbarBinding(AppToolbar rootView) {
        this.rootView = rootView;
        this.toolbarLayout = rootView;
        this.navigationIconImageView = rootView.findViewById(R.id.navigationIconImageView);
        this.pageTitle = rootView.findViewById(R.id.pageTitle);
        this.skipCreateAnAccountTextView = rootView.findViewById(R.id.skipCreateAnAccountTextView);
    }

    public AppToolbar getRoot() {
        return rootView;
    }

    public static CreateAnAccountToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.create_an_account_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CreateAnAccountToolbarBinding bind(View rootView) {
        return new CreateAnAccountToolbarBinding((AppToolbar) rootView);
    }
}
