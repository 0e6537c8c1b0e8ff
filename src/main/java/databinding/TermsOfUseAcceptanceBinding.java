package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView;

/** View binding for res/layout/terms_of_use_acceptance.xml (terms of use and privacy notice screens). */
public final class TermsOfUseAcceptanceBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView topText;
    public final AbbottWebView webview;
    public final ContentLoadingProgressBar loadingProgressBar;
    public final FrameLayout bottomAcceptanceBoxContainer;
    public final CheckBox bottomAcceptanceBox;
    public final Button btnDecline;
    public final Button btnAccept;

    private TermsOfUseAcceptanceBinding(LinearLayout rootView, AppToolbarBinding toolbar, TextView topText,
            AbbottWebView webview, ContentLoadingProgressBar loadingProgressBar, FrameLayout bottomAcceptanceBoxContainer,
            CheckBox bottomAcceptanceBox, Button btnDecline, Button btnAccept) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.topText = topText;
        this.webview = webview;
        this.loadingProgressBar = loadingProgressBar;
        this.bottomAcceptanceBoxContainer = bottomAcceptanceBoxContainer;
        this.bottomAcceptanceBox = bottomAcceptanceBox;
        this.btnDecline = btnDecline;
        this.btnAccept = btnAccept;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static TermsOfUseAcceptanceBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.terms_of_use_acceptance, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TermsOfUseAcceptanceBinding bind(View rootView) {
        return new TermsOfUseAcceptanceBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.topText),
                rootView.findViewById(R.id.webview),
                rootView.findViewById(R.id.loadingProgressBar),
                rootView.findViewById(R.id.bottomAcceptanceBoxContainer),
                rootView.findViewById(R.id.bottomAcceptanceBox),
                rootView.findViewById(R.id.btnDecline),
                rootView.findViewById(R.id.btnAccept));
    }
}
