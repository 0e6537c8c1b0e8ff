package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/fragment_timer_config.xml. */
public final class FragmentTimerConfigBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtConfigTimerHeader;
    public final EditText editTimerLabel;
    public final Spinner spinnerTimerDuration;
    public final Button btnCancelTimer;
    public final Button btnStartTimer;

    private FragmentTimerConfigBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtConfigTimerHeader = rootView.findViewById(R.id.txtConfigTimerHeader);
        this.editTimerLabel = rootView.findViewById(R.id.editTimerLabel);
        this.spinnerTimerDuration = rootView.findViewById(R.id.spinnerTimerDuration);
        this.btnCancelTimer = rootView.findViewById(R.id.btnCancelTimer);
        this.btnStartTimer = rootView.findViewById(R.id.btnStartTimer);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentTimerConfigBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_timer_config, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentTimerConfigBinding bind(View rootView) {
        return new FragmentTimerConfigBinding((LinearLayout) rootView);
    }
}
