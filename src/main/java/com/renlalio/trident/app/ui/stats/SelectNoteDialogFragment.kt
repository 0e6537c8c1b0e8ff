package com.renlalio.trident.app.ui.stats

import androidx.fragment.app.DialogFragment
import com.renlalio.trident.app.entities.NotesEntity

/** Dialog from which the user picks a note; the host activity opens the picked note for editing. */
class SelectNoteDialogFragment : DialogFragment() {

    interface Listener {
        fun onEditNote(note: NotesEntity)
    }
}
