package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView;

/** View binding for res/layout/hipaa_fragment.xml. */
public final class HipaaFragmentBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final AbbottWebView webview;
    public final ContentLoadingProgressBar loadingProgressBar;

    private HipaaFragmentBinding(LinearLayout rootView, AppToolbarBinding toolbar, AbbottWebView webview,
            ContentLoadingProgressBar loadingProgressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.webview = webview;
        this.loadingProgressBar = loadingProgressBar;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static HipaaFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.hipaa_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static HipaaFragmentBinding bind(View rootView) {
        return new HipaaFragmentBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.webview),
                rootView.findViewById(R.id.loadingProgressBar));
    }
}
