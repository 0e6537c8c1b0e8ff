package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.reminders.view.CountDownTextView;

/** View binding for res/layout/reminders.xml. */
public final class RemindersBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final CountDownTextView txtNextReminder;
    public final TextView txtTimerHeader;
    public final ReminderTimerLayoutBinding reminderTimerLayout;
    public final ReminderTimerLayoutBinding hotColdReminderTimerLayout;
    public final RecyclerView reminderList;
    public final Button btnAddReminder;

    private RemindersBinding(LinearLayout rootView, AppToolbarBinding toolbar, CountDownTextView txtNextReminder,
            TextView txtTimerHeader, ReminderTimerLayoutBinding reminderTimerLayout,
            ReminderTimerLayoutBinding hotColdReminderTimerLayout, RecyclerView reminderList, Button btnAddReminder) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.txtNextReminder = txtNextReminder;
        this.txtTimerHeader = txtTimerHeader;
        this.reminderTimerLayout = reminderTimerLayout;
        this.hotColdReminderTimerLayout = hotColdReminderTimerLayout;
        this.reminderList = reminderList;
        this.btnAddReminder = btnAddReminder;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static RemindersBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.reminders, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RemindersBinding bind(View rootView) {
        return new RemindersBinding((LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.txtNextReminder),
                rootView.findViewById(R.id.txtTimerHeader),
                ReminderTimerLayoutBinding.bind(rootView.findViewById(R.id.reminderTimerLayout)),
                ReminderTimerLayoutBinding.bind(rootView.findViewById(R.id.hotColdReminderTimerLayout)),
                rootView.findViewById(R.id.reminderList),
                rootView.findViewById(R.id.btnAddReminder));
    }
}
