package com.renlalio.trident.app.ui.stats

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapters.NotesAdapter
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.entities.NotesEntity

/**
 * Dialog from which the user picks a note; the host activity opens the picked note for editing.
 * It lists the notes whose ids it was made with.
 */
class SelectNoteDialogFragment : DialogFragment(), NotesAdapter.OnNoteClickListener {

    interface Listener {
        fun onEditNote(note: NotesEntity)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ids = requireArguments().getIntArray(KEY_NOTE_IDS)!!.toTypedArray()
        val list = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = NotesAdapter(context, NotesManager.getNotesByIdArray(ids), this@SelectNoteDialogFragment)
        }
        return AlertDialog.Builder(requireContext(), R.style.Abbott_Dialog_Alert_NoTitle)
            .setView(list)
            .create()
    }

    override fun onNoteClicked(view: View?, position: Int, note: NotesEntity?) {
        if (note == null) return
        dismiss()
        (activity as? Listener)?.onEditNote(note)
    }

    companion object {
        private const val KEY_NOTE_IDS = "noteIds"

        fun newInstance(noteIds: IntArray) = SelectNoteDialogFragment().apply {
            arguments = bundleOf(KEY_NOTE_IDS to noteIds)
        }
    }
}
