package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import com.renlalio.trident.app.ui.widgets.LogbookItemView;
import com.renlalio.trident.app.ui.widgets.abbott.AbbottButtonView;
import com.renlalio.trident.app.ui.widgets.glucose.GlucoseStateLayout;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/notes_entry_fragment.xml. */
public final class NotesEntryFragmentBinding {
    private final LinearLayout rootView;
    public final ScanResultStateLayout scanResultStateLayout;
    public final NoteDetailHeader noteDetailHeader;
    public final CheckBox chkFoodNote;
    public final LinearLayout foodGroupLayout;
    public final Spinner spnrFoodType;
    public final LinearLayout foodCarbGroup;
    public final EditText edtFoodCarb;
    public final TextView txtCarbType;
    public final CheckBox fastInsulinCheckbox;
    public final LinearLayout fastInsulinGroup;
    public final EditText edtFastInsulinField;
    public final CheckBox slowInsulinCheckbox;
    public final LinearLayout slowInsulinGroup;
    public final EditText edtSlowInsulinField;
    public final CheckBox exerciseCheckBox;
    public final LinearLayout exerciseGroup;
    public final Spinner spnrExerciseIntensity;
    public final LinearLayout exerciseTimeGroup;
    public final NumberPicker exerciseHoursPicker;
    public final NumberPicker exerciseMinutesPicker;
    public final EditText edtNotesComments;
    public final AbbottButtonView btnNoteDone;
    public final AbbottButtonView btnNoteDiscard;

    private NotesEntryFragmentBinding(View root) {
        this.rootView = (LinearLayout) root;
        this.scanResultStateLayout = new ScanResultStateLayout(root.findViewById(R.id.scanResultStateLayout));
        this.noteDetailHeader = new NoteDetailHeader(root.findViewById(R.id.noteDetailHeader));
        this.chkFoodNote = (CheckBox) root.findViewById(R.id.chkFoodNote);
        this.foodGroupLayout = (LinearLayout) root.findViewById(R.id.foodGroupLayout);
        this.spnrFoodType = (Spinner) root.findViewById(R.id.spnrFoodType);
        this.foodCarbGroup = (LinearLayout) root.findViewById(R.id.foodCarbGroup);
        this.edtFoodCarb = (EditText) root.findViewById(R.id.edtFoodCarb);
        this.txtCarbType = (TextView) root.findViewById(R.id.txtCarbType);
        this.fastInsulinCheckbox = (CheckBox) root.findViewById(R.id.fastInsulinCheckbox);
        this.fastInsulinGroup = (LinearLayout) root.findViewById(R.id.fastInsulinGroup);
        this.edtFastInsulinField = (EditText) root.findViewById(R.id.edtFastInsulinField);
        this.slowInsulinCheckbox = (CheckBox) root.findViewById(R.id.slowInsulinCheckbox);
        this.slowInsulinGroup = (LinearLayout) root.findViewById(R.id.slowInsulinGroup);
        this.edtSlowInsulinField = (EditText) root.findViewById(R.id.edtSlowInsulinField);
        this.exerciseCheckBox = (CheckBox) root.findViewById(R.id.exerciseCheckBox);
        this.exerciseGroup = (LinearLayout) root.findViewById(R.id.exerciseGroup);
        this.spnrExerciseIntensity = (Spinner) root.findViewById(R.id.spnrExerciseIntensity);
        this.exerciseTimeGroup = (LinearLayout) root.findViewById(R.id.exerciseTimeGroup);
        this.exerciseHoursPicker = (NumberPicker) root.findViewById(R.id.exerciseHoursPicker);
        this.exerciseMinutesPicker = (NumberPicker) root.findViewById(R.id.exerciseMinutesPicker);
        this.edtNotesComments = (EditText) root.findViewById(R.id.edtNotesComments);
        this.btnNoteDone = (AbbottButtonView) root.findViewById(R.id.btnNoteDone);
        this.btnNoteDiscard = (AbbottButtonView) root.findViewById(R.id.btnNoteDiscard);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static NotesEntryFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.notes_entry_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NotesEntryFragmentBinding bind(View rootView) {
        return new NotesEntryFragmentBinding(rootView);
    }

    /** The scan result panel of the note header. */
    public static final class ScanResultStateLayout {
        public final GlucoseStateLayout scanResultState;
        public final LogbookItemView scanResultTrend;
        public final TextView scanResultDate;
        public final TextView scanResultTime;
        public final FrameLayout icNonactionable;

        ScanResultStateLayout(View root) {
            scanResultState = root.findViewById(R.id.scanResultState);
            scanResultTrend = root.findViewById(R.id.scanResultTrend);
            scanResultDate = root.findViewById(R.id.scanResultDate);
            scanResultTime = root.findViewById(R.id.scanResultTime);
            icNonactionable = root.findViewById(R.id.icNonactionable);
        }
    }

    /** The plain note header: date and time. */
    public static final class NoteDetailHeader {
        public final LinearLayout noteDetailHeaderContainer;
        public final TextView txtNoteDate;
        public final TextView txtNoteTime;

        NoteDetailHeader(View root) {
            noteDetailHeaderContainer = root.findViewById(R.id.noteDetailHeaderContainer);
            txtNoteDate = root.findViewById(R.id.txtNoteDate);
            txtNoteTime = root.findViewById(R.id.txtNoteTime);
        }
    }
}
