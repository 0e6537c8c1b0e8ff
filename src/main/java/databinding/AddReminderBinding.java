package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.freestylelibre3.app.es.R;
import com.renlalio.trident.app.ui.widgets.NonWrappingNumberPicker;

/** View binding for res/layout/add_reminder.xml. */
public final class AddReminderBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final NonWrappingNumberPicker reminderIntervalPicker;
    public final Button buttonCancel;
    public final Button buttonContinue;

    private AddReminderBinding(LinearLayout rootView, AppToolbarBinding toolbar,
            NonWrappingNumberPicker reminderIntervalPicker, Button buttonCancel, Button buttonContinue) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.reminderIntervalPicker = reminderIntervalPicker;
        this.buttonCancel = buttonCancel;
        this.buttonContinue = buttonContinue;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AddReminderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.add_reminder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AddReminderBinding bind(View rootView) {
        return new AddReminderBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.reminderIntervalPicker),
                rootView.findViewById(R.id.buttonCancel),
                rootView.findViewById(R.id.buttonContinue));
    }
}
