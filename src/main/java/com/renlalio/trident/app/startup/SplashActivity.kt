package com.renlalio.trident.app.startup

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import databinding.ActivitySplashBinding
import llbaejwufq.Loader

/**
 * The public no-arg constructor fetches this state natively before the superclass constructor
 * runs. The init block then passes this instance and the same state back to native code.
 */
class SplashActivity private constructor(nativeState: Array<Any?>) : AppCompatActivity() {

    private lateinit var `binding$delegate`: Lazy<ActivitySplashBinding>
    private lateinit var `viewModel$delegate`: Lazy<SplashViewModel>

    // Native setup runs before and after the superclass constructor
    constructor() : this(`$llbaejwufq$B95834bde`())

    /**
     * This runs after the AppCompatActivity constructor, so native setup sees a constructed
     * activity.
     */
    init {
        `$llbaejwufq$E95834bde`(this, nativeState)
    }

    /**
     * onCreate and the private helpers below are native; the lazy delegate fields are assigned
     * outside Kotlin.
     */
    external override fun onCreate(savedInstanceState: Bundle?)

    private external fun r()

    private external fun s(): ActivitySplashBinding

    private external fun t(): SplashViewModel

    private external fun u()

    private external fun v()

    private external fun w()

    private external fun y()

    companion object {

        // Companion init runs on class initialization, before any constructor, so the library is
        // loaded before the first external call.
        init {
            System.loadLibrary("llbaejwufq")
            Loader.l(1681418574)
        }

        @JvmStatic
        private external fun `$llbaejwufq$B95834bde`(): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E95834bde`(target: Any?, state: Any?)

        @JvmStatic
        external fun l(activity: SplashActivity, dialog: DialogInterface, which: Int)

        @JvmStatic
        external fun m(activity: SplashActivity)

        @JvmStatic
        external fun n(activity: SplashActivity): SplashViewModel

        @JvmStatic
        external fun o(activity: SplashActivity)

        @JvmStatic
        external fun p(activity: SplashActivity)

        @JvmStatic
        external fun q(activity: SplashActivity)

        @JvmStatic
        private external fun x(activity: SplashActivity, dialog: DialogInterface, which: Int)

    }
}
