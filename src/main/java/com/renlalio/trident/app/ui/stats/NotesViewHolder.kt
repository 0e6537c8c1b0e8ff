package com.renlalio.trident.app.ui.stats

import androidx.recyclerview.widget.RecyclerView
import app.ui.adapters.NotesAdapter
import com.renlalio.trident.app.entities.NotesEntity
import databinding.ItemNoteBinding

/** A row of the note list; a tap reports the row's note to the listener. */
class NotesViewHolder(val binding: ItemNoteBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(position: Int, note: NotesEntity, listener: NotesAdapter.OnNoteClickListener) {
        itemView.setOnClickListener { listener.onNoteClicked(it, position, note) }
    }
}
