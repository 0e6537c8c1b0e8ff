package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView;

/** View binding for res/layout/web_view.xml. */
public final class WebViewBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final FrameLayout abbottWebViewBackground;
    public final AbbottWebView abbottWebView;
    public final ContentLoadingProgressBar loadingProgressBar;

    private WebViewBinding(LinearLayout rootView, AppToolbarBinding toolbar, FrameLayout abbottWebViewBackground,
            AbbottWebView abbottWebView, ContentLoadingProgressBar loadingProgressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.abbottWebViewBackground = abbottWebViewBackground;
        this.abbottWebView = abbottWebView;
        this.loadingProgressBar = loadingProgressBar;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static WebViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.web_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static WebViewBinding bind(View rootView) {
        return new WebViewBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.abbottWebViewBackground),
                rootView.findViewById(R.id.abbottWebView),
                rootView.findViewById(R.id.loadingProgressBar));
    }
}
