package com.renlalio.trident.app.ui.libreview

import accountserver.AccountServer
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.preference.PreferenceManager
import android.view.View
import com.renlalio.trident.app.util.NavigationHelper
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.freestylelibre3.app.es.R
import com.google.android.material.navigation.NavigationView
import com.renlalio.trident.app.AppLauncher
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.appConfig.AppConfigSetup
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.mobileservices.MSDevice
import com.renlalio.trident.app.frameworks.mobileservices.ServiceAdaptor
import com.renlalio.trident.app.startup.Bootstrapper
import io.realm.Realm
import app.glucose2.ConfigSource
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.ui.libreview.view.signup.CreateNewAccountFragment
import com.renlalio.trident.app.util.AppPreferences
import kotlinx.coroutines.runBlocking
import labelingserver.LabelingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import startup.StartUpManager

/** Account screens against the account-server stand-in; they start behind the splash, after the configuration it loads. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val labeling = LabelingServer()
    private val accounts = AccountServer()
    private lateinit var accountServerUrl: String

    @Before
    fun serversAndConfiguration() {
        val app = RuntimeEnvironment.getApplication()
        LibreAccountManager.resetSession()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, labeling.start()).commit()
        accountServerUrl = accounts.start()
        labeling.setVariable("accountServer", accountServerUrl)
        runBlocking { AppConfigSetup.loadConfig(app, false) }
        // The configuration stays in the store between tests, so this test's account server is set in place.
        AppConfigManager.upsert(AppConfigConstKeys.SystemConfigKeys.NewYuUrl.toString(), 0, accountServerUrl, ConfigSource.RUNTIME)
        AppConfig.retrieveSystemConfiguration(true)
        AppLauncher.phoneUpAWhile()
        AppLauncher.sensorService()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        accounts.register("ana@example.com", "Secret12345678", "firstName" to "Ana", "lastName" to "Lee", "country" to "ES",
            "dateOfBirth" to "1990-05-01")
    }

    @After
    fun stopServers() {
        accounts.stop()
        labeling.stop()
    }

    private fun destination(activity: TridentMainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    private fun loginScreen(): TridentMainActivity {
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get().also { screen = it }
        AppLauncher.settle { activity.findViewById<View>(R.id.btnAppTourSignIn)?.hasOnClickListeners() == true }
        activity.findViewById<View>(R.id.btnAppTourSignIn).performClick()
        AppLauncher.settle { activity.findViewById<View>(R.id.btnLoginSignIn) != null }
        return activity
    }

    private fun signIn(activity: TridentMainActivity, email: String, password: String) {
        activity.findViewById<EditText>(R.id.edtEmail).setText(email)
        activity.findViewById<EditText>(R.id.edtPassword).setText(password)
        activity.findViewById<View>(R.id.btnLoginSignIn).performClick()
    }

    private var screen: TridentMainActivity? = null

    /** The newest dialog showing on this test's screen: an answer that reaches an earlier test's screen late shows its dialog there. */
    private fun shownDialog(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === screen }
    }

    private fun dialogMessage(): String? = shownDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun signedIn(email: String = "ana@example.com", password: String = "Secret12345678"): TridentMainActivity {
        val activity = loginScreen()
        signIn(activity, email, password)
        AppLauncher.settle { destination(activity) != R.id.loginFragment }
        return activity
    }

    private fun click(activity: TridentMainActivity, id: Int) {
        AppLauncher.settle { activity.findViewById<View>(id)?.isShown == true }
        activity.findViewById<View>(id).performClick()
    }

    private fun openSettings(activity: TridentMainActivity) {
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_settings))
        AppLauncher.settle { destination(activity) == R.id.settingsFragment }
    }

    @Test
    fun signInWithTheRightPasswordLandsSignedIn() {
        val activity = signedIn()

        assertTrue(LibreAccountManager.isSignedIn())
        assertEquals("Ana", LibreAccountManager.getAccount()!!.firstName)
        assertNotNull(LibreAccountManager.getAccount()!!.userToken)
        assertEquals(R.id.termsOfUseAcceptanceFragment, destination(activity))
    }

    @Test
    fun afterAnAppUpgradeASignedInUserIsTakenBackToTheStepTheyWereOn() {
        signedIn()
        val step = StartUpManager.getDestination()
        val app = RuntimeEnvironment.getApplication()
        // The host installs a new version and starts the app again
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        app.onCreate()
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get().also { screen = it }
        val graph = { (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.parent!!.id }
        AppLauncher.settle { graph() == R.id.agreements_graph }

        assertEquals(StartUpManager.Destination.NavigateAgreements, step)
        assertEquals(step, StartUpManager.getDestination())
        assertEquals(R.id.agreements_graph, graph())
    }

    @Test
    fun aSignedInUserGoesFromTheHipaaNoticeToThePhoneWarningsAndTheTours() {
        val activity = signedIn()
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "hipaaAcceptanceFragment")
        AppLauncher.settle { activity.findViewById<View>(R.id.radioButtonHipaaYes) != null }
        activity.findViewById<RadioButton>(R.id.radioButtonHipaaYes).isChecked = true
        val webView = activity.findViewById<WebView>(R.id.webview)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)

        activity.findViewById<View>(R.id.btnAccept).performClick()
        AppLauncher.settle { activity.findViewById<View>(R.id.btnPhoneWarningsNext)?.isEnabled == true }
        assertEquals(R.id.phoneWarningsAcceptanceFragment, destination(activity))
        activity.findViewById<View>(R.id.btnPhoneWarningsNext).performClick()
        AppLauncher.settle { destination(activity) == R.id.fixedUnitOfMeasurementTourFragment }

        assertEquals(R.id.fixedUnitOfMeasurementTourFragment, destination(activity))
    }

    @Test
    fun aSessionTheServerEndedSignsTheUserOutThroughTheSignOutDialog() {
        val activity = signedIn()
        accounts.endSessions("ana@example.com")
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "researchAcceptanceFragment")
        click(activity, R.id.btnOptIn)
        val signOutDialog = {
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing &&
                it.findViewById<TextView>(android.R.id.message)?.text?.toString() == activity.getString(R.string.authenticationFailure) }
        }
        AppLauncher.settle { signOutDialog() != null }

        signOutDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppLauncher.settle { destination(activity) == R.id.welcomeFragment }

        assertFalse(LibreAccountManager.isSignedIn())
        assertNull(LibreAccountManager.getAccount()!!.userToken)
        assertEquals(R.id.welcomeFragment, destination(activity))
    }

    private fun drawerName(activity: TridentMainActivity) =
        activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigationUserName).title?.toString()

    @Test
    fun theDrawerShowsTheSignedInUsersName() {
        val activity = signedIn()
        openSettings(activity)

        click(activity, R.id.txtAccountSettings)
        AppLauncher.settle { drawerName(activity) == "Ana Lee" }

        assertEquals("Ana Lee", drawerName(activity))
    }

    @Test
    fun aWrongPasswordIsRefusedAndAnEmptyEmailIsFlagged() {
        val activity = loginScreen()

        signIn(activity, "ana@example.com", "Wrong12345678")
        AppLauncher.settle { dialogMessage() != null }
        assertEquals(activity.getString(R.string.invalidLoginErrorMessage), dialogMessage())
        assertFalse(LibreAccountManager.isSignedIn())
        shownDialog()!!.dismiss()

        activity.findViewById<EditText>(R.id.edtEmail).setText("")
        activity.findViewById<View>(R.id.btnLoginSignIn).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.edtEmail).error)
        assertEquals(R.id.loginFragment, destination(activity))
    }

    @Test
    fun aPasswordResetIsRequestedForTheEmailGiven() {
        val activity = loginScreen()

        activity.findViewById<View>(R.id.btnForgotPassword).performClick()
        val dialog = shownDialog()!!
        dialog.findViewById<EditText>(R.id.edtForgotPasswordEmail)!!.setText("ana@example.com")
        dialog.findViewById<View>(android.R.id.button1)!!.performClick()
        AppLauncher.settle { dialogMessage() == activity.getString(R.string.passwordResetSent) }

        assertEquals(activity.getString(R.string.passwordResetSent), dialogMessage())
        assertEquals(listOf("ana@example.com"), accounts.passwordResets())
    }

    @Test
    fun signOutFromTheAccountOptionsEndsTheSession() {
        val activity = signedIn()
        assertTrue(accounts.isSignedIn("ana@example.com"))
        openSettings(activity)

        click(activity, R.id.txtSettingAccountOptions)
        click(activity, R.id.txtSignOut)
        click(activity, R.id.btnSignOut)
        AppLauncher.settle { dialogMessage() == activity.getString(R.string.signOutWarningSubText) }
        shownDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppLauncher.settle { destination(activity) != R.id.signOutFragment }

        assertFalse(accounts.isSignedIn("ana@example.com"))
        assertEquals(null, LibreAccountManager.getAccount()!!.userToken)
        assertFalse(LibreAccountManager.isSignedIn())
    }

    @Test
    fun changingThePasswordChecksTheOldOne() {
        val activity = signedIn()
        openSettings(activity)
        click(activity, R.id.txtAccountPassword)
        AppLauncher.settle { activity.findViewById<View>(R.id.edtCurrentPassword) != null }
        val change = { old: String ->
            activity.findViewById<EditText>(R.id.edtCurrentPassword).setText(old)
            activity.findViewById<EditText>(R.id.edtNewPassword).setText("Changed123456")
            activity.findViewById<EditText>(R.id.edtConfirmPassword).setText("Changed123456")
            activity.findViewById<View>(R.id.btnChangePasswordSubmit).performClick()
        }

        change("Wrong12345678")
        AppLauncher.settle { dialogMessage() != null }
        assertEquals(activity.getString(R.string.invalidProfileUpdatePassword), dialogMessage())
        assertEquals("Secret12345678", accounts.account("ana@example.com")!!.get("password").asString)
        shownDialog()!!.dismiss()

        change("Secret12345678")
        AppLauncher.settle { destination(activity) == R.id.settingsFragment }
        assertEquals(R.id.settingsFragment, destination(activity))
        assertEquals("Changed123456", accounts.account("ana@example.com")!!.get("password").asString)
    }

    @Test
    fun theResearchChoiceIsSentAsAConsentWhenSignedIn() {
        val activity = signedIn()
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "researchAcceptanceFragment")

        click(activity, R.id.btnOptIn)
        AppLauncher.settle { accounts.account("ana@example.com")!!.has("consents") }

        assertEquals("realWorldEvidence", accounts.account("ana@example.com")!!.getAsJsonArray("consents")[0].asString)
    }

    @Test
    fun theProfileIsUpdatedOnlyAfterThePasswordIsCheckedAgain() {
        val activity = signedIn()
        openSettings(activity)
        click(activity, R.id.txtAccountSettings)
        AppLauncher.settle { activity.findViewById<EditText>(R.id.edtUpdateProfileFirstName)?.text?.toString() == "Ana" }

        val update = { password: String ->
            activity.findViewById<EditText>(R.id.edtUpdateProfileFirstName).setText("Anna")
            activity.findViewById<EditText>(R.id.edtUpdateProfilePassword).setText(password)
            activity.findViewById<View>(R.id.btnSubmitUpdateProfile).performClick()
        }

        update("Wrong12345678")
        AppLauncher.settle { dialogMessage() != null }
        assertEquals(activity.getString(R.string.invalidProfileUpdatePassword), dialogMessage())
        assertEquals("Ana", accounts.account("ana@example.com")!!.get("firstName").asString)
        shownDialog()!!.dismiss()

        update("Secret12345678")
        AppLauncher.settle { destination(activity) == R.id.settingsFragment }

        assertEquals(R.id.settingsFragment, destination(activity))
        assertEquals("Anna", accounts.account("ana@example.com")!!.get("firstName").asString)
        assertEquals("Anna", LibreAccountManager.getAccount()!!.firstName)
        AppLauncher.settle { drawerName(activity) == "Anna Lee" }
        assertEquals("Anna Lee", drawerName(activity))
    }

    @Test
    fun deletingTheAccountChecksThePasswordThenWipesTheLocalData() {
        val activity = signedIn()
        var sensorSessionsEnded = 0
        // The sensor service hands its adaptor over when it runs; here no sensor is paired.
        Bootstrapper.serviceAdaptor = object : ServiceAdaptor {
            override fun getDeviceHandle(deviceAddress: String?): MSDevice? = null
            override fun deActivateDevice(device: MSDevice?) { sensorSessionsEnded++ }
            override fun suspend() {}
            override fun resume() {}
        }
        NotesManager.saveNote(NotesEntity(timestampUTC = System.currentTimeMillis(), comment = "kept until deletion"))
        openSettings(activity)
        click(activity, R.id.txtSettingAccountOptions)
        click(activity, R.id.txtDeleteAccount)
        click(activity, R.id.btnDeleteAccountYes)
        val delete = { password: String ->
            AppLauncher.settle { activity.findViewById<View>(R.id.edtDeleteAccountPassword)?.isShown == true }
            activity.findViewById<EditText>(R.id.edtDeleteAccountPassword).setText(password)
            activity.findViewById<View>(R.id.btnDeleteAccount).performClick()
        }

        delete("Wrong12345678")
        AppLauncher.settle { dialogMessage() != null }
        assertEquals(activity.getString(R.string.invalidProfileUpdatePassword), dialogMessage())
        assertNotNull(accounts.account("ana@example.com"))
        shownDialog()!!.dismiss()

        delete("Secret12345678")
        AppLauncher.settle { dialogMessage() == activity.getString(R.string.deleteAccountSuccess) }
        assertEquals(activity.getString(R.string.deleteAccountSuccess), dialogMessage())
        assertNull(accounts.account("ana@example.com"))
        assertNull(LibreAccountManager.getAccount())
        assertFalse(LibreAccountManager.isSignedIn())
        assertEquals(0, Realm.getDefaultInstance().use { it.where(NotesEntity::class.java).findAll().size })
        assertEquals(1, sensorSessionsEnded)

        // The screen is re-created, as on a rotation: the deletion's clean-up does not run again
        shownDialog()!!.dismiss()
        activity.recreate()
        AppLauncher.settle { sensorSessionsEnded > 1 }
        assertEquals(1, sensorSessionsEnded)
    }

    /**
     * Create account at the agreements' create-an-account step, then (past the notices) name and date of
     * birth on the first sign-up screen (the date as the picker hands it back), then Next.
     */
    private fun newAccount(firstName: String, year: Int, month: Int, day: Int): TridentMainActivity {
        val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get().also { screen = it }
        NavigationHelper.navigateToAgreementsGraph(activity.defaultNavigator, "createAnAccountFragment")
        click(activity, R.id.btnCreateAnAccount)
        AppLauncher.settle { destination(activity) == R.id.researchAcceptanceFragment }
        NavigationHelper.navigateToLibreViewAccountGraph(activity.defaultNavigator, "CREATE_NEW_ACCOUNT_FRAGMENT")
        AppLauncher.settle { activity.findViewById<View>(R.id.edtFirstName) != null }
        activity.findViewById<EditText>(R.id.edtFirstName).setText(firstName)
        activity.findViewById<EditText>(R.id.edtLastName).setText("Lee")
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        (host.childFragmentManager.primaryNavigationFragment as CreateNewAccountFragment).onDateSet(null, year, month - 1, day)
        activity.findViewById<View>(R.id.btnDOBNext).performClick()
        return activity
    }

    private fun createAccount(activity: TridentMainActivity, vararg fields: Pair<Int, String>) {
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        activity.findViewById<android.widget.RadioButton>(R.id.no).isChecked = true
        activity.findViewById<View>(R.id.btnCreateAccount).performClick()
    }

    private fun minorRegistration(): TridentMainActivity {
        val activity = newAccount("Kim", 2015, 3, 7)
        AppLauncher.settle { dialogMessage() == activity.getString(R.string.tooYoungWarningMessage) }
        shownDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppLauncher.settle { destination(activity) == R.id.minorRegistrationFragment }
        return activity
    }

    @Test
    fun anAdultSignsUpAndIsSignedInUnderTheAccountsReceiverId() {
        val activity = newAccount("Bea", 1990, 5, 1)
        AppLauncher.settle { destination(activity) == R.id.adultRegistrationFragment }
        createAccount(activity, R.id.edtEmail to "bea@example.com", R.id.edtPassword to "Secret12345678",
            R.id.edtConfirmPassword to "Secret12345678")
        AppLauncher.settle { destination(activity) == R.id.fixedUnitOfMeasurementTourFragment }

        val account = accounts.account("bea@example.com")!!
        assertEquals(listOf("Bea", "Lee", "1990-05-01", AppPreferences.countryCode), listOf("firstName", "lastName", "dateOfBirth", "country").map { account.get(it)?.asString })
        assertTrue(LibreAccountManager.isSignedIn())
        assertEquals("Bea", LibreAccountManager.getAccount()!!.firstName)
        assertEquals(account.get("accountId").asString, LibreAccountManager.getAccount()!!.accountId)
        assertEquals(LibreAccountManager.getReceiverIdState(), AppCore.getReceiverID())
        assertEquals(R.id.fixedUnitOfMeasurementTourFragment, destination(activity))
    }

    @Test
    fun aMinorIsSignedUpWithAGuardian() {
        val activity = minorRegistration()
        createAccount(activity, R.id.edtGuardianFirstName to "Ana", R.id.edtGuardianLastName to "Lee",
            R.id.edtGuardianEmail to "kim@example.com", R.id.edtMinorPassword to "Parent123456", R.id.edtMinorConfirmPassword to "Parent123456")
        AppLauncher.settle { destination(activity) == R.id.fixedUnitOfMeasurementTourFragment }

        val account = accounts.account("kim@example.com")!!
        assertEquals(listOf("Kim", "Ana", "2015-03-07"), listOf("firstName", "guardianFirstName", "dateOfBirth").map { account.get(it)?.asString })
        assertTrue(LibreAccountManager.isSignedIn())
        assertEquals(R.id.fixedUnitOfMeasurementTourFragment, destination(activity))
    }

    @Test
    fun aTakenEmailIsRefusedWithAnOfferToSignIn() {
        val activity = minorRegistration()
        createAccount(activity, R.id.edtGuardianFirstName to "Ana", R.id.edtGuardianLastName to "Lee",
            R.id.edtGuardianEmail to "ana@example.com", R.id.edtMinorPassword to "Parent123456", R.id.edtMinorConfirmPassword to "Parent123456")
        AppLauncher.settle { dialogMessage() != null }

        assertEquals(activity.getString(R.string.accountAlreadyRegisteredErrorMessage), dialogMessage())
        assertFalse(LibreAccountManager.isSignedIn())
        shownDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppLauncher.settle { destination(activity) == R.id.loginFragment }
        assertEquals(R.id.loginFragment, destination(activity))
    }

    private fun openConnectedApps(activity: TridentMainActivity): String? {
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_item_share))
        return sharePageLoaded(activity)
    }

    private fun sharePageLoaded(activity: TridentMainActivity): String? {
        val loaded = { activity.findViewById<WebView>(R.id.abbottWebView)?.let { shadowOf(it).lastLoadedUrl } }
        AppLauncher.settle { loaded() != null || destination(activity) == R.id.parentPasswordFragment }
        return loaded()
    }

    @Test
    fun connectedAppsShowTheSharePageToASignedInAdult() {
        val activity = signedIn()

        assertEquals(accountServerUrl + "share", openConnectedApps(activity))
        assertEquals(R.id.connectedAppsFragment, destination(activity))
    }

    @Test
    fun aMinorsConnectedAppsAskForTheParentPasswordFirst() {
        accounts.register("kim@example.com", "Parent123456", "firstName" to "Kim", "country" to "ES",
            "dateOfBirth" to "2015-03-07", "guardianFirstName" to "Ana", "guardianLastName" to "Lee")
        val activity = signedIn("kim@example.com", "Parent123456")

        assertNull(openConnectedApps(activity))
        assertEquals(R.id.parentPasswordFragment, destination(activity))

        activity.findViewById<EditText>(R.id.password).setText("Parent123456")
        activity.findViewById<View>(R.id.submitBtn).performClick()
        AppLauncher.settle { destination(activity) == R.id.connectedAppsFragment }
        assertEquals(accountServerUrl + "share", sharePageLoaded(activity))
    }
}
