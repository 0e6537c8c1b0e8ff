package com.renlalio.trident.app

import accountserver.AccountServer
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.mobileService.MobileManagerService
import io.realm.Realm
import com.renlalio.trident.app.ui.agreements.data.AgreementsManager
import labelingserver.LabelingServer
import network.NetworkModule
import onestepserver.OneStepServer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Starts the app outside of a test run: Robolectric only boots through its JUnit runner, so main()
 * runs this one-test class with JUnitCore (its name is outside Surefire's *Test pattern). It starts
 * the manifest's launcher activity, follows the activities the app itself starts, prints the screen
 * it reached and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        // The stand-in servers the app reaches through its settings
        val labelingServer = LabelingServer()
        labelingServer.setVariable("accountServer", AccountServer().start())
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, labelingServer.start())
            .putString(NetworkModule.ONE_STEP_SERVER_URL_SETTING, OneStepServer().start()).commit()
        println("[app] labeling server stand-in at ${labelingServer.baseUrl}")
        sensorService()
        var activity = launch()
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            settle { false }
        }
        println("[app] reached ${activity.javaClass.name} in ${activity.application.javaClass.name}")
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView ?: activity.window.decorView
        dump(activity.window.decorView, "")
        if (dialog != null) { println("[app] dialog:"); dump(root, "  ") }
        val png = File(System.getProperty("app.screenshot", "target/screenshots/app.png"))
        snapshot(activity.window.decorView, dialog, png)
        println("[app] screenshot: ${png.absolutePath}")
        labelingServer.stop()
    }

    private fun dump(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val id = if (v.id != View.NO_ID) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        if (id.isNotEmpty() || text.isNotEmpty()) println("[app] $indent${v.javaClass.simpleName}$id$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    companion object {
        /** Starts the launcher activity that the manifest names and lets start-up run. */
        fun launch(): Activity {
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            settle { ShadowDialog.getLatestDialog()?.isShowing == true || shadowOf(activity).peekNextStartedActivity() != null }
            return activity
        }

        /** The agreements as accepted at onboarding: cached, with no update for the apply screen to bring up. */
        fun agreementsCached() {
            kotlinx.coroutines.runBlocking { AgreementsManager.checkAgreements() }
            AgreementsManager.termsOfUseAgreementUpdate = false
            AgreementsManager.privacyNoticeAgreementUpdate = false
            AgreementsManager.phoneWarningsUpdate = false
        }

        /** A first run: an empty database, the labeling server at labelingUrl and the sensor service bound. */
        fun firstRun(labelingUrl: String) {
            val app = RuntimeEnvironment.getApplication()
            Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ServiceDirectory.LABELING_SERVER_URL_SETTING, labelingUrl).commit()
            phoneUpAWhile()
            sensorService()
        }

        /**
         * A phone has been up for a while; Robolectric's clock starts 100 ms after boot, inside the
         * one-second guard against double taps that the agreement screens' buttons count from boot.
         */
        fun phoneUpAWhile() = ShadowSystemClock.advanceBy(Duration.ofSeconds(1))

        /** The sensor service as the system runs it when the app binds it: created, then its binder handed over. */
        fun sensorService() {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.buildService(MobileManagerService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MobileManagerService::class.java), service.onBind(null))
        }

        /** Starts the main activity and waits for its first screen. */
        fun openMain(): TridentMainActivity =
            Robolectric.buildActivity(TridentMainActivity::class.java).setup().get().also { activity ->
                settle { activity.findViewById<View>(R.id.btnGetStartedNow)?.hasOnClickListeners() == true }
            }

        /** Runs the main looper until done() or two seconds have passed, for work that other threads hand back. */
        fun settle(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 2000
            do {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            } while (System.currentTimeMillis() < end)
        }

        fun snapshot(view: View, dialog: Dialog?, out: File) {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            dialog?.window?.decorView?.let { d ->
                canvas.translate((view.width - d.width) / 2f, (view.height - d.height) / 2f)
                d.draw(canvas)
            }
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
