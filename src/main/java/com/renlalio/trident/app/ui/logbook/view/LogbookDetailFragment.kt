package com.renlalio.trident.app.ui.logbook.view

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateWithArgs
import formatting.NoteValueFormatter
import notes.NoteType

/** One note of the logbook: its time, reading, parts and comment; Edit opens it in the entry screen. */
class LogbookDetailFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.logbook_detail_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppToolbar>(R.id.toolbar).setup(this, R.string.noteDetail, R.drawable.ic_arrow_back)
        val noteId = requireArguments().getInt(EXTRA_NOTE)
        val note = NotesManager.getNoteById(noteId) ?: return
        view.findViewById<TextView>(R.id.txtNoteDetail).text = describe(note)
        view.findViewById<View>(R.id.btnEditNote).setOnClickListener {
            navController.navigateWithArgs(
                R.id.action_logbookDetailFragment_to_noteEntryFragment,
                bundleOf(
                    "editLogBook" to true,
                    EXTRA_NOTE to note.id,
                    "com.freestylelibre3.app.es.extras.DATE_TIME" to note.entryDateTime,
                    "LogBookSourcePage" to "LogBookEditFragement"
                )
            )
        }
    }

    private fun describe(note: NotesEntity): String {
        val lines = mutableListOf(DateUtils.formatDateTime(requireContext(), note.timestampUTC,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
        note.glucoseReading?.let { lines.add(it.currentGlucose.toInt().toString()) }
        note.noteElements.forEach { element ->
            lines.add(when (element.noteType) {
                NoteType.FOOD.ordinal -> getString(R.string.noteFood) + " " +
                    if (element.servingSize != 0.0) NoteValueFormatter.format(element.servingSize) + " " + getString(R.string.carbUnitServings)
                    else NoteValueFormatter.format(element.noteValue) + " " + getString(R.string.carbUnitGrams)
                NoteType.FAST_INSULIN.ordinal -> getString(R.string.noteRapidInsulin) + " " + NoteValueFormatter.format(element.noteValue)
                NoteType.SLOW_INSULIN.ordinal -> getString(R.string.noteLongInsulin) + " " + NoteValueFormatter.format(element.noteValue)
                else -> getString(R.string.noteExercise) + " " + resources.getQuantityString(
                    R.plurals.abbrevDurationMins, element.noteValue.toInt(), element.noteValue.toInt())
            })
        }
        if (note.hasComment()) lines.add(note.comment)
        return lines.joinToString("\n")
    }

    override fun onNavigationClick() {
        navController.popBackStack()
    }

    companion object {
        private const val EXTRA_NOTE = "com.freestylelibre3.app.es.extras.NOTE"
    }
}
