package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/treatment_decisions_tutorial.xml. */
public final class TreatmentDecisionsTutorialBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtTreatmentDecisionsTutorial;
    public final ImageView imgTreatmentDecisions;
    public final Button btnNext;

    private TreatmentDecisionsTutorialBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtTreatmentDecisionsTutorial = rootView.findViewById(R.id.txtTreatmentDecisionsTutorial);
        this.imgTreatmentDecisions = rootView.findViewById(R.id.imgTreatmentDecisions);
        this.btnNext = rootView.findViewById(R.id.btnNext);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static TreatmentDecisionsTutorialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.treatment_decisions_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TreatmentDecisionsTutorialBinding bind(View rootView) {
        return new TreatmentDecisionsTutorialBinding(rootView);
    }
}
