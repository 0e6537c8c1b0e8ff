package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.AppToolbar;

/** View binding for res/layout/app_toolbar.xml (included by screen layouts with id toolbar). */
public final class AppToolbarBinding {
    private final AppToolbar rootView;
    public final AppToolbar toolbarLayout;
    public final ImageView navigationIconImageView;
    public final TextView pageTitle;

    private AppToolbarBinding(AppToolbar rootView, ImageView navigationIconImageView) {
        this.rootView = rootView;
        this.toolbarLayout = rootView;
        this.navigationIconImageView = navigationIconImageView;
        this.pageTitle = rootView.findViewById(R.id.pageTitle);
    }

    public AppToolbar getRoot() {
        return rootView;
    }

    public static AppToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.app_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AppToolbarBinding bind(View rootView) {
        return new AppToolbarBinding((AppToolbar) rootView, rootView.findViewById(R.id.navigationIconImageView));
    }
}
