package com.renlalio.trident.app.ui.logbook

import android.content.ComponentName
import android.preference.PreferenceManager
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
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.mobileService.MobileManagerService
import io.realm.Realm
import labelingserver.LabelingServer
import notes.NoteType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.TimeZone

/** The logbook opened from the drawer, started behind the splash as TridentMainActivityTest does. */
@RunWith(RobolectricTestRunner::class)
class LogbookTest {
    private val server = LabelingServer()
    private lateinit var activity: TridentMainActivity

    @Before
    fun openTheLogbook() {
        Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, server.start()).commit()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MobileManagerService::class.java), MobileManagerService().onBind(null))
        activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
        AppLauncher.settle { activity.findViewById<View>(R.id.btnGetStartedNow)?.hasOnClickListeners() == true }
    }

    @After
    fun stopServer() = server.stop()

    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    private fun drawerLogbook() {
        activity.onNavigationItemSelected(
            activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_logbook))
        AppLauncher.settle { destination() == R.id.logbookListFragment && texts().isNotEmpty() }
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

    @Test
    fun aNoteWithEveryPartIsListedWithTheReadingOfItsTime() {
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
        AppLauncher.settle { destination() == R.id.logbookListFragment && "123" in texts() }

        val note = NotesManager.getActiveNotes().single()
        assertEquals(listOf(45.0, 4.5, 10.0, 90.0), note.noteElements.map { it.noteValue })
        assertEquals(listOf(NoteType.FOOD, NoteType.FAST_INSULIN, NoteType.SLOW_INSULIN, NoteType.EXERCISE).map { it.ordinal },
            note.noteElements.map { it.noteType })
        assertEquals("after lunch", note.comment)
        val shown = texts()
        assertTrue(shown.toString(), shown.containsAll(listOf("123",
            activity.getString(R.string.logbookIconFood), activity.getString(R.string.logbookIconInsulin),
            activity.getString(R.string.logbookIconExercise), activity.getString(R.string.logbookIconComment))))
    }
}
