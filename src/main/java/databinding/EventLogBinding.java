package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/event_log.xml. */
public final class EventLogBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtEventListEmpty;
    public final RecyclerView eventLogRecyclerView;
    public final Button btnTroubleshootingData;

    private EventLogBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtEventListEmpty = rootView.findViewById(R.id.txtEventListEmpty);
        this.eventLogRecyclerView = rootView.findViewById(R.id.eventLogRecyclerView);
        this.btnTroubleshootingData = rootView.findViewById(R.id.btnTroubleshootingData);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static EventLogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.event_log, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EventLogBinding bind(View rootView) {
        return new EventLogBinding(rootView);
    }
}
