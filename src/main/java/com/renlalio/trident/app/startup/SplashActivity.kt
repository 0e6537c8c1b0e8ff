package com.renlalio.trident.app.startup

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.freestylelibre3.app.es.R
import databinding.ActivitySplashBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the splash screen while the app's services start and the licence is checked, then hands
 * over to the main activity, or explains that the licence check failed.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var `binding$delegate`: Lazy<ActivitySplashBinding>
    private lateinit var `viewModel$delegate`: Lazy<SplashViewModel>

    /**
     * The lazy delegate fields are assigned here, before the views are created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        `binding$delegate` = lazy(ViewModelInitializer(this)::invoke)
        `viewModel$delegate` = lazy(BindingInitializer(this)::invoke)
        super.onCreate(savedInstanceState)
        setContentView(s().root)
        r()
    }

    /** Fades the logo in and starts the system; the state is awaited meanwhile. */
    private fun r() {
        s().splashLogo.alpha = 0f
        s().splashLogo.animate().alpha(1f).setDuration(LOGO_FADE_MS)
            .setListener(SplashAnimatorListenerA(this)).start()
        @Suppress("UNCHECKED_CAST")
        lifecycleScope.launch(block = AwaitStartupJobsContinuation(this, null) as suspend CoroutineScope.() -> Unit)
        t().startUpSystem()
    }

    private fun s(): ActivitySplashBinding = `binding$delegate`.value

    private fun t(): SplashViewModel = `viewModel$delegate`.value

    /** Licensed: fades the logo out, then hands over. */
    private fun u() {
        s().splashLogo.animate().alpha(0f).setDuration(LOGO_FADE_MS)
            .setListener(SplashAnimatorListenerB(this)).start()
    }

    /** Not licensed: the app can't be used, so say so and close on OK. */
    private fun v() {
        AlertDialog.Builder(this)
            .setTitle(R.string.license_check_failed_title)
            .setMessage(R.string.license_check_failed_message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, SplashDialogListener(this))
            .show()
    }

    /** Starts the main activity and leaves the splash. */
    private fun w() {
        startActivity(Intent().setClassName(this, MAIN_ACTIVITY))
        finish()
    }

    /** Closes the app from the splash. */
    private fun y() {
        finishAffinity()
    }

    companion object {
        private const val LOGO_FADE_MS = 400L
        private const val MAIN_ACTIVITY = "com.renlalio.trident.app.activities.TridentMainActivity"

        @JvmStatic
        fun l(activity: SplashActivity, dialog: DialogInterface, which: Int) = x(activity, dialog, which)

        /** The system is ready and licensed: go on. */
        @JvmStatic
        fun m(activity: SplashActivity) = activity.u()

        @JvmStatic
        fun n(activity: SplashActivity): SplashViewModel = activity.t()

        /** The system is ready but not licensed: stop here. */
        @JvmStatic
        fun o(activity: SplashActivity) = activity.v()

        /** The logo's fade-out ended: hand over. */
        @JvmStatic
        fun p(activity: SplashActivity) = activity.w()

        /** The logo's fade-in ended: keep it fully shown. */
        @JvmStatic
        fun q(activity: SplashActivity) {
            activity.s().splashLogo.alpha = 1f
        }

        @JvmStatic
        private fun x(activity: SplashActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            activity.y()
        }

    }
}
