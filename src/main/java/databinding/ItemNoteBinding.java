package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/item_note.xml. */
public final class ItemNoteBinding {
    private final LinearLayout rootView;
    public final TextView noteDialogTimestamp;
    public final LinearLayout layoutNoteDescription;
    public final ImageView noteDialogImage;
    public final TextView noteDialogDescription;
    public final TextView noteInsulinDeviceDialogDescription;
    public final TextView noteDialogOpeningBracket;
    public final TextView noteDialogUnits;
    public final TextView noteDialogClosingBracket;

    private ItemNoteBinding(View root) {
        this.rootView = (LinearLayout) root;
        this.noteDialogTimestamp = root.findViewById(R.id.noteDialogTimestamp);
        this.layoutNoteDescription = root.findViewById(R.id.layoutNoteDescription);
        this.noteDialogImage = root.findViewById(R.id.noteDialogImage);
        this.noteDialogDescription = root.findViewById(R.id.noteDialogDescription);
        this.noteInsulinDeviceDialogDescription = root.findViewById(R.id.noteInsulinDeviceDialogDescription);
        this.noteDialogOpeningBracket = root.findViewById(R.id.noteDialogOpeningBracket);
        this.noteDialogUnits = root.findViewById(R.id.noteDialogUnits);
        this.noteDialogClosingBracket = root.findViewById(R.id.noteDialogClosingBracket);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemNoteBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_note, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemNoteBinding bind(View rootView) {
        return new ItemNoteBinding(rootView);
    }
}
