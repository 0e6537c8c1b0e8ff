package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/item_note_description.xml. */
public final class ItemNoteDescriptionBinding {
    private final TextView rootView;
    public final TextView txtNoteDescription;

    private ItemNoteDescriptionBinding(View root) {
        this.rootView = (TextView) root;
        this.txtNoteDescription = (TextView) root;
    }

    public TextView getRoot() {
        return rootView;
    }

    public static ItemNoteDescriptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_note_description, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemNoteDescriptionBinding bind(View rootView) {
        return new ItemNoteDescriptionBinding(rootView);
    }
}
