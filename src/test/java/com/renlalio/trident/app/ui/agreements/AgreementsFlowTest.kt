package com.renlalio.trident.app.ui.agreements

import android.app.AlarmManager
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.RadioButton
import androidx.navigation.fragment.NavHostFragment
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.services.ServiceDirectory
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.services.notificationReceivers.CheckAgreementsReceiver
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.util.NavigationHelper
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The licence stand-in always refuses, so these start behind the splash, after the app configuration it loads, where its licensed hand-over would. */
@RunWith(RobolectricTestRunner::class)
class AgreementsFlowTest {
    private val server = LabelingServer()

    @Before
    fun firstRunWithTheLabelingServer() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, server.start()).commit()
        runBlocking { AppConfigSetup.loadConfig(app, false) }
        AppLauncher.phoneUpAWhile()
        AppLauncher.sensorService()
    }

    @After
    fun stopServer() = server.stop()

    private lateinit var controller: ActivityController<TridentMainActivity>

    private fun termsOfUse(): TridentMainActivity {
        controller = Robolectric.buildActivity(TridentMainActivity::class.java).setup()
        val activity = controller.get()
        AppLauncher.settle { activity.findViewById<View>(R.id.btnGetStartedNow) != null }
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "termsOfUseAcceptanceFragment")
        AppLauncher.settle { activity.findViewById<View>(R.id.btnAccept)?.isEnabled == true }
        return activity
    }

    private fun destination(activity: TridentMainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    @Test
    fun termsAreFetchedAndAcceptedOnlyOnceTheCheckboxIsTicked() {
        val activity = termsOfUse()
        assertEquals(R.id.termsOfUseAcceptanceFragment, destination(activity))
        val shown = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl.removePrefix("file:///")
        assertEquals(javaClass.classLoader!!.getResource("labelingserver/files/Android/Agreement/terms_of_use.html")!!.readText(),
            File(shown).readText())

        activity.findViewById<Button>(R.id.btnAccept).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val accept = dialog.findViewById<Button>(android.R.id.button1)!!
        assertFalse(accept.isEnabled)
        dialog.findViewById<CheckBox>(R.id.checkBox)!!.isChecked = true
        assertTrue(accept.isEnabled)
        accept.performClick()
        AppLauncher.settle { destination(activity) != R.id.termsOfUseAcceptanceFragment }

        assertEquals(R.id.privacyNoticeAcceptanceFragment, destination(activity))
    }

    @Test
    fun creatingAnAccountOffersTheResearchConsentTheConfigurationAsksFor() {
        val activity = termsOfUse()
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "createAnAccountFragment")
        AppLauncher.settle { activity.findViewById<View>(R.id.btnCreateAnAccount)?.hasOnClickListeners() == true }

        activity.findViewById<View>(R.id.btnCreateAnAccount).performClick()
        AppLauncher.settle { destination(activity) == R.id.researchAcceptanceFragment }

        assertEquals(R.id.researchAcceptanceFragment, destination(activity))
    }

    @Test
    fun theResearchChoiceIsStoredWhenNotSignedIn() {
        val activity = termsOfUse()
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "researchAcceptanceFragment")
        AppLauncher.settle { activity.findViewById<View>(R.id.btnOptIn) != null }

        activity.findViewById<View>(R.id.btnOptIn).performClick()

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rwe_status", false))
    }

    @Test
    fun theHipaaChoiceIsAcceptedOnlyAfterThePageLoadedAndIsStored() {
        val activity = termsOfUse()
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "hipaaAcceptanceFragment")
        AppLauncher.settle { activity.findViewById<View>(R.id.radioButtonHipaaYes) != null }
        val accept = activity.findViewById<Button>(R.id.btnAccept)

        activity.findViewById<RadioButton>(R.id.radioButtonHipaaYes).isChecked = true
        assertFalse(accept.isEnabled)
        val webView = activity.findViewById<WebView>(R.id.webview)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(accept.isEnabled)
        accept.performClick()

        assertEquals(true, Bootstrapper.libreAccountManager.hasAcceptedHipaaNotice())
    }

    @Test
    fun aNewerTermsVersionOnTheServerBringsUpTheReAcceptanceOfTheTerms() {
        AppLauncher.agreementsCached()
        server.put("Android/Agreement/terms_of_use_version.txt", "2")
        val activity = termsOfUse()

        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu
            .findItem(R.id.navigation_item_start_new_sensor))
        AppLauncher.settle { destination(activity) == R.id.termsOfUseAcceptanceFragment }
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("/terms_of_use/2/"))
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        AppLauncher.settle { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(activity.getString(R.string.agreementUpdateReviewTou),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())

        // The screen is re-created with its dialog, as on a rotation
        controller.recreate()
        AppLauncher.settle { ShadowDialog.getLatestDialog().let { it != dialog && it?.isShowing == true } }
        val recreated = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(activity.getString(R.string.agreementUpdateReviewTou),
            recreated.findViewById<TextView>(android.R.id.message).text.toString())
        recreated.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aPendingUpdateOfThePhoneWarningsOrOfTheTermsStartsOnItsOwnNotice() {
        AppLauncher.agreementsCached()
        AgreementsManager.phoneWarningsUpdate = true
        assertEquals("phoneWarningsNoticeAcceptanceFragment", StartupViewModel().getStartFragmentName())
        AgreementsManager.phoneWarningsUpdate = false
        AgreementsManager.termsOfUseAgreementUpdate = true
        assertEquals("termsOfUseAcceptanceFragment", StartupViewModel().getStartFragmentName())
        AgreementsManager.termsOfUseAgreementUpdate = false
    }

    @Test
    fun decliningWhileNeverSignedInReturnsToTheCountryConfirmation() {
        val activity = termsOfUse()

        activity.findViewById<Button>(R.id.btnDecline).performClick()
        AppLauncher.settle { destination(activity) == R.id.confirmCountryFragment }

        assertEquals(R.id.confirmCountryFragment, destination(activity))
    }

    @Test
    fun theDailyAgreementsCheckWaitsWhileASensorIsInUse() {
        AppLauncher.agreementsCached()
        server.put("Android/Agreement/terms_of_use_version.txt", "2")
        Bootstrapper.setSensorEndingAt(Date(), 14 * 24 * 60)
        val app = RuntimeEnvironment.getApplication()
        val alarms = app.getSystemService(AlarmManager::class.java)
        fun dailyCheck() = shadowOf(alarms).scheduledAlarms.singleOrNull {
            shadowOf(it.operation).savedIntent.component?.className == CheckAgreementsReceiver::class.java.name }?.operation
        val check = dailyCheck()!!

        // The host fires the daily check, which sets the next one
        alarms.cancel(check)
        check.send()
        AppLauncher.settle { dailyCheck() != null }

        assertFalse(AgreementsManager.termsOfUseAgreementUpdate)
    }
}
