package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.abbott.AbbottWebView;

/** View binding for res/layout/fragment_hipaa_acceptance.xml. */
public final class FragmentHipaaAcceptanceBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final AbbottWebView webview;
    public final ContentLoadingProgressBar loadingProgressBar;
    public final RadioGroup radioGroupHipaa;
    public final Button btnAccept;

    private FragmentHipaaAcceptanceBinding(LinearLayout rootView, AppToolbarBinding toolbar, AbbottWebView webview,
            ContentLoadingProgressBar loadingProgressBar, RadioGroup radioGroupHipaa, Button btnAccept) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.webview = webview;
        this.loadingProgressBar = loadingProgressBar;
        this.radioGroupHipaa = radioGroupHipaa;
        this.btnAccept = btnAccept;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentHipaaAcceptanceBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_hipaa_acceptance, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentHipaaAcceptanceBinding bind(View rootView) {
        return new FragmentHipaaAcceptanceBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.webview),
                rootView.findViewById(R.id.loadingProgressBar),
                rootView.findViewById(R.id.radioGroupHipaa),
                rootView.findViewById(R.id.btnAccept));
    }
}
