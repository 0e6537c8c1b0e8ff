package com.renlalio.trident.app.startup

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.TridentMainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun appStartsFromManifestOnSplashAndStopsWhenLicenceIsRefused() {
        val activity = AppLauncher.launch()
        assertTrue(activity.application is TridentMainApplication)
        assertTrue(activity is SplashActivity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash_logo).visibility)

        // the licence service refuses: the splash says so, hands over to nothing, and closes on OK
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.license_check_failed_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(shadowOf(activity).peekNextStartedActivity())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppLauncher.settle { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }
}
