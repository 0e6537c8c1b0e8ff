package com.renlalio.trident.app.ui.logbook

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.database.managers.SequenceManager
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import androidx.appcompat.app.AlertDialog
import app.units2.CarbUnit
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.robolectric.shadows.ShadowDialog
import labelingserver.LabelingServer
import notes.NoteType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.TimeZone

/** The logbook opened from the drawer, started behind the splash as TridentMainActivityTest does. */
@RunWith(RobolectricTestRunner::class)
class LogbookTest {
    private val server = LabelingServer()
    private lateinit var activity: TridentMainActivity

    @Before
    fun openTheLogbook() {
        AppLauncher.firstRun(server.start())
        activity = AppLauncher.openMain()
    }

    @After
    fun stopServer() = server.stop()

    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    /** Waits up to 10 s; the list loads each day on a background thread. */
    private fun await(done: () -> Boolean) {
        repeat(5) { AppLauncher.settle(done); if (done()) return }
    }

    private fun drawerLogbook() {
        activity.onNavigationItemSelected(
            activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_logbook))
        await { destination() == R.id.logbookListFragment && texts().isNotEmpty() }
    }

    private fun texts(view: View = activity.findViewById(R.id.logbookDays) ?: activity.window.decorView): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString())

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    @Test
    fun drawerLogbookItemOpensTheLogbook() {
        drawerLogbook()

        assertEquals(R.id.logbookListFragment, destination())
        assertEquals(listOf(activity.getString(R.string.logbookEmpty)), texts())
    }

    /** A stored note with one element of the type, at the instant in the zone. */
    private fun storedNote(millis: Long, zone: String, type: NoteType, value: Double, comment: String = ""): NotesEntity =
        NotesManager.saveNote(NotesEntity(timestampUTC = millis, timestampLocal = millis, timeZone = zone, comment = comment).apply {
            noteElements.add(NotesManager.saveNoteElement(type.ordinal, 0, value, 0.0))
        })

    private fun click(id: Int, to: Int) {
        view<View>(id).performClick()
        await { destination() == to }
    }

    @Test
    fun aNoteWithEveryPartIsListedWithTheReadingOfItsTime() {
        SettingsManager.carbUnit = CarbUnit.GRAMS
        storedNote(System.currentTimeMillis() - 86_400_000L, TimeZone.getDefault().id, NoteType.FAST_INSULIN, 2.0, "yesterday")
        insertOrUpdate(GlucoseReadingEntity(id = 1, lifeCount = 100, timestampUTC = Date(),
            timeZone = TimeZone.getDefault().id, currentGlucose = 123.0))
        drawerLogbook()

        view<View>(R.id.btnAddNote).performClick()
        AppLauncher.settle { destination() == R.id.logbookNotesEntryFragment }
        view<CheckBox>(R.id.chkFoodNote).isChecked = true
        view<EditText>(R.id.edtFoodCarb).setText("45")
        view<CheckBox>(R.id.fastInsulinCheckbox).isChecked = true
        view<EditText>(R.id.edtFastInsulinField).setText("4.5")
        view<CheckBox>(R.id.slowInsulinCheckbox).isChecked = true
        view<EditText>(R.id.edtSlowInsulinField).setText("10")
        view<CheckBox>(R.id.exerciseCheckBox).isChecked = true
        view<Spinner>(R.id.spnrExerciseIntensity).setSelection(2)
        view<NumberPicker>(R.id.exerciseHoursPicker).value = 1
        view<NumberPicker>(R.id.exerciseMinutesPicker).value = 30
        view<EditText>(R.id.edtNotesComments).setText("after lunch")
        assertTrue(view<View>(R.id.btnNoteDone).isEnabled)
        view<View>(R.id.btnNoteDone).performClick()
        await { destination() == R.id.logbookListFragment && "123" in texts() && activity.getString(R.string.logbookNoteOnly) in texts() }

        val note = NotesManager.getActiveNotes().last()
        assertEquals(listOf(45.0, 4.5, 10.0, 90.0), note.noteElements.map { it.noteValue })
        assertEquals(listOf(NoteType.FOOD, NoteType.FAST_INSULIN, NoteType.SLOW_INSULIN, NoteType.EXERCISE).map { it.ordinal },
            note.noteElements.map { it.noteType })
        assertEquals("after lunch", note.comment)
        val shown = texts()
        assertTrue(shown.toString(), shown.containsAll(listOf("123",
            activity.getString(R.string.logbookIconFood), activity.getString(R.string.logbookIconInsulin),
            activity.getString(R.string.logbookIconExercise), activity.getString(R.string.logbookIconComment))))
        // Two day sections, today's first: a heading, then its rows.
        assertEquals(2, shown.count { it.contains(Regex("\\d{4}|\\w{3} \\d")) && !it.contains(":") })
        assertTrue(shown.indexOf("123") < shown.indexOf(activity.getString(R.string.logbookNoteOnly)))
    }

    @Test
    fun twoNotesOfTheSameMinuteEachKeepTheirRow() {
        val now = System.currentTimeMillis()
        storedNote(now, TimeZone.getDefault().id, NoteType.FOOD, 40.0)
        storedNote(now, TimeZone.getDefault().id, NoteType.FAST_INSULIN, 2.0)
        drawerLogbook()

        val shown = texts()
        assertTrue(shown.toString(), shown.containsAll(listOf(
            activity.getString(R.string.logbookIconFood), activity.getString(R.string.logbookIconInsulin))))
    }

    @Test
    fun theMealAndExerciseSpinnersShowTheirLabels() {
        drawerLogbook()
        click(R.id.btnAddNote, R.id.logbookNotesEntryFragment)

        fun shown(id: Int, position: Int) =
            view<Spinner>(id).let { (it.adapter.getView(position, null, it) as TextView).text.toString() }
        assertEquals(activity.getString(R.string.mealLunch), shown(R.id.spnrFoodType, 2))
        assertEquals(activity.getString(R.string.exerciseMedium), shown(R.id.spnrExerciseIntensity, 2))
    }

    @Test
    fun aNoteIsEditedFromItsDetailAndDeleted() {
        SettingsManager.carbUnit = CarbUnit.SERVINGS
        NotesManager.saveNote(NotesEntity(timestampUTC = System.currentTimeMillis(), timestampLocal = System.currentTimeMillis()).apply {
            noteElements.add(NotesManager.saveNoteElement(NoteType.FOOD.ordinal, 0, 0.0, 2.0))
        })
        drawerLogbook()

        click(R.id.logbookListLayout, R.id.logbookDetailFragment)
        click(R.id.btnEditNote, R.id.logbookNotesEntryFragment)
        assertEquals("2.0", view<EditText>(R.id.edtFoodCarb).text.toString())
        assertEquals(activity.getString(R.string.carbUnitServings), view<TextView>(R.id.txtCarbType).text.toString())
        view<EditText>(R.id.edtFoodCarb).setText("3.5")
        click(R.id.btnNoteDone, R.id.logbookDetailFragment)
        await { "3.5" in view<TextView>(R.id.txtNoteDetail).text }

        assertTrue(view<TextView>(R.id.txtNoteDetail).text.contains(activity.getString(R.string.noteFood) + " 3.5 "))
        assertEquals(listOf(3.5), NotesManager.getActiveNotes().map { it.noteElements.single().servingSize })

        click(R.id.btnEditNote, R.id.logbookNotesEntryFragment)
        view<View>(R.id.btnNoteDiscard).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.buttonContinue)!!.performClick()
        await { destination() == R.id.logbookListFragment && texts().isNotEmpty() }

        assertEquals(emptyList<NotesEntity>(), NotesManager.getActiveNotes())
        assertEquals(listOf(activity.getString(R.string.logbookEmpty)), texts())
    }

    @Test
    fun anEditThatCannotBeSavedKeepsTheNoteAndSavingAgainStoresTheEdit() {
        val note = storedNote(System.currentTimeMillis(), "UTC", NoteType.FOOD, 20.0, "as first written")
        // The note counter stands behind the stored notes, so the next note id is taken
        SequenceManager.setNextNoteId(note.id)
        drawerLogbook()
        click(R.id.logbookListLayout, R.id.logbookDetailFragment)
        click(R.id.btnEditNote, R.id.logbookNotesEntryFragment)
        view<EditText>(R.id.edtNotesComments).setText("edited")

        view<View>(R.id.btnNoteDone).performClick()
        AppLauncher.settle { false }
        assertEquals(listOf("as first written"), NotesManager.getActiveNotes().map { it.comment })
        click(R.id.btnNoteDone, R.id.logbookDetailFragment)
        assertEquals(listOf("edited"), NotesManager.getActiveNotes().map { it.comment })
    }

    @Test
    fun outOfRangeCarbsAWrongInsulinEntryAndAnEmptyNoteAreRefused() {
        SettingsManager.carbUnit = CarbUnit.GRAMS
        drawerLogbook()
        click(R.id.btnAddNote, R.id.logbookNotesEntryFragment)
        val done = view<View>(R.id.btnNoteDone)
        assertFalse(done.isEnabled)

        view<CheckBox>(R.id.chkFoodNote).isChecked = true
        view<EditText>(R.id.edtFoodCarb).setText("401")
        assertEquals(activity.getString(R.string.carbGramsRangeError, "0", "400"), view<EditText>(R.id.edtFoodCarb).error)
        assertFalse(done.isEnabled)

        view<EditText>(R.id.edtFoodCarb).setText("40")
        view<CheckBox>(R.id.fastInsulinCheckbox).isChecked = true
        view<EditText>(R.id.edtFastInsulinField).setText("1.25")
        assertEquals(activity.getString(R.string.errWrongEntry), view<EditText>(R.id.edtFastInsulinField).error)
        assertFalse(done.isEnabled)

        view<EditText>(R.id.edtFastInsulinField).setText("1.5")
        assertTrue(done.isEnabled)

        view<EditText>(R.id.edtFoodCarb).setText("401")
        view<CheckBox>(R.id.chkFoodNote).isChecked = false
        assertTrue(done.isEnabled)
    }

    @Test
    fun aTimeZoneChangeShowsItsSeparatorRow() {
        val day = DateTime(2026, 12, 10, 0, 0, DateTimeZone.UTC).millis
        storedNote(day + 8 * 3_600_000L, "Etc/GMT-2", NoteType.FAST_INSULIN, 2.0)
        storedNote(day + 15 * 3_600_000L, "Etc/GMT+3", NoteType.FAST_INSULIN, 3.0)
        drawerLogbook()
        await { activity.findViewById<View>(R.id.tzChangeMessage) != null }

        val message = activity.findViewById<TextView>(R.id.tzChangeMessage)?.text?.toString() ?: texts().toString()
        assertTrue(message, message.startsWith(activity.getString(R.string.timeZoneChangeMessage).substringBefore("%")))
    }
}
