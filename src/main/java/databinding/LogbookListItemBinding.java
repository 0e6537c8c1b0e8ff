package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.renlalio.trident.app.ui.widgets.AutoSizeTextView;
import com.renlalio.trident.app.ui.widgets.LogbookItemView;
import com.renlalio.trident.app.ui.widgets.glucose.GlucoseStateLayout;
import com.renlalio.trident.app.ui.widgets.notes.NoteIconView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/logbook_list_item.xml. */
public final class LogbookListItemBinding {
    private final ConstraintLayout rootView;
    public final NoteIconView logbookNotesItem;
    public final GlucoseStateLayout logbookItemGlucoseState;
    public final LogbookItemView logbookItemView;
    public final AutoSizeTextView txtLogbookNote;
    public final TextView txtLogbookListDateType;
    public final TextView txtLogbookListDate;
    public final ConstraintLayout logbookListLayout;
    public final FrameLayout frmIcNoteActionable;

    private LogbookListItemBinding(View root) {
        this.rootView = (ConstraintLayout) root;
        this.logbookNotesItem = (NoteIconView) root.findViewById(R.id.logbookNotesItem);
        this.logbookItemGlucoseState = (GlucoseStateLayout) root.findViewById(R.id.logbookItemGlucoseState);
        this.logbookItemView = (LogbookItemView) root.findViewById(R.id.logbookItemView);
        this.txtLogbookNote = (AutoSizeTextView) root.findViewById(R.id.txtLogbookNote);
        this.txtLogbookListDateType = (TextView) root.findViewById(R.id.txtLogbookListDateType);
        this.txtLogbookListDate = (TextView) root.findViewById(R.id.txtLogbookListDate);
        this.logbookListLayout = (ConstraintLayout) root;
        this.frmIcNoteActionable = (FrameLayout) root.findViewById(R.id.frmIcNoteActionable);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static LogbookListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.logbook_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LogbookListItemBinding bind(View rootView) {
        return new LogbookListItemBinding(rootView);
    }
}
