/*
 * Suspends to fetch, through NotesManager, the note matching the latest reading; the result may be
 * null.
 */
package com.renlalio.trident.app.ui.home.view

import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.entities.NotesEntity

class DashboardNotesEntityLoader {
  suspend fun load(): NotesEntity? = NotesManager.findNoteMatchingLatestReading()
}
