package com.renlalio.trident.app.ui.logbook.model

import com.renlalio.trident.app.entities.NotesEntity

/** The notes and logbook last built, kept for the logbook rows that stand for alarm notes. */
object AlarmNotesHolder {

    private var notes: List<NotesEntity>? = null
    private var logbook: LogbookList? = null

    fun setNotes(notes: List<NotesEntity>?) {
        this.notes = notes
    }

    fun setLogbook(logbook: LogbookList?) {
        this.logbook = logbook
    }

    /** The alarm notes among the notes last built. */
    fun getAlarmNotes(): List<NotesEntity>? = notes?.filter { it.isAlarmNotesEntity }
}
