package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/logbook_tz_change_item.xml. */
public final class LogbookTzChangeItemBinding {
    private final LinearLayout rootView;
    public final TextView tzChangeMessage;

    private LogbookTzChangeItemBinding(View root) {
        this.rootView = (LinearLayout) root;
        this.tzChangeMessage = (TextView) root.findViewById(R.id.tzChangeMessage);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static LogbookTzChangeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.logbook_tz_change_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LogbookTzChangeItemBinding bind(View rootView) {
        return new LogbookTzChangeItemBinding(rootView);
    }
}
