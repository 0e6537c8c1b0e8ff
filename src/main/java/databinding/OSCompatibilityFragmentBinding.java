package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/os_compatibility_fragment.xml. */
public final class OSCompatibilityFragmentBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ImageView imageCompatibility;
    public final TextView txtCompatibilityGoodBad;
    public final TextView txtCompatibilityRemember;
    public final Button btnOpenDetailCompatibilityGuide;
    public final Button btnNextOSCompatibility;
    public final ContentLoadingProgressBar progressBar;

    private OSCompatibilityFragmentBinding(LinearLayout rootView, AppToolbarBinding toolbar, ImageView imageCompatibility,
            TextView txtCompatibilityGoodBad, TextView txtCompatibilityRemember, Button btnOpenDetailCompatibilityGuide,
            Button btnNextOSCompatibility, ContentLoadingProgressBar progressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.imageCompatibility = imageCompatibility;
        this.txtCompatibilityGoodBad = txtCompatibilityGoodBad;
        this.txtCompatibilityRemember = txtCompatibilityRemember;
        this.btnOpenDetailCompatibilityGuide = btnOpenDetailCompatibilityGuide;
        this.btnNextOSCompatibility = btnNextOSCompatibility;
        this.progressBar = progressBar;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static OSCompatibilityFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.os_compatibility_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static OSCompatibilityFragmentBinding bind(View rootView) {
        return new OSCompatibilityFragmentBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.imageCompatibility),
                rootView.findViewById(R.id.txtCompatibilityGoodBad),
                rootView.findViewById(R.id.txtCompatibilityRemember),
                rootView.findViewById(R.id.btnOpenDetailCompatibilityGuide),
                rootView.findViewById(R.id.btnNextOSCompatibility),
                rootView.findViewById(R.id.progressBar));
    }
}
