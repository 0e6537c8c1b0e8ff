package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_research_acceptance.xml. */
public final class FragmentResearchAcceptanceBinding {
    private final FrameLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView researchDescription;
    public final Button btnOptIn;
    public final Button btnDecline;
    public final ProgressBar progressBar;

    private FragmentResearchAcceptanceBinding(FrameLayout rootView, AppToolbarBinding toolbar, TextView researchDescription,
            Button btnOptIn, Button btnDecline, ProgressBar progressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.researchDescription = researchDescription;
        this.btnOptIn = btnOptIn;
        this.btnDecline = btnDecline;
        this.progressBar = progressBar;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentResearchAcceptanceBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_research_acceptance, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentResearchAcceptanceBinding bind(View rootView) {
        return new FragmentResearchAcceptanceBinding(
                (FrameLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.researchDescription),
                rootView.findViewById(R.id.btnOptIn),
                rootView.findViewById(R.id.btnDecline),
                rootView.findViewById(R.id.progressBar));
    }
}
