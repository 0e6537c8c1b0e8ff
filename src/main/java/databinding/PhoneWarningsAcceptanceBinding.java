package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView;

/** View binding for res/layout/phone_warnings_acceptance.xml. */
public final class PhoneWarningsAcceptanceBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final AbbottWebView webviewBody;
    public final ContentLoadingProgressBar loadingProgressBar;
    public final Button btnPhoneWarningsNext;

    private PhoneWarningsAcceptanceBinding(LinearLayout rootView, AppToolbarBinding toolbar, AbbottWebView webviewBody,
            ContentLoadingProgressBar loadingProgressBar, Button btnPhoneWarningsNext) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.webviewBody = webviewBody;
        this.loadingProgressBar = loadingProgressBar;
        this.btnPhoneWarningsNext = btnPhoneWarningsNext;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static PhoneWarningsAcceptanceBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.phone_warnings_acceptance, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PhoneWarningsAcceptanceBinding bind(View rootView) {
        return new PhoneWarningsAcceptanceBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.webviewBody),
                rootView.findViewById(R.id.loadingProgressBar),
                rootView.findViewById(R.id.btnPhoneWarningsNext));
    }
}
