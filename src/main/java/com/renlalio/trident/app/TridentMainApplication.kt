package com.renlalio.trident.app

import android.app.Application
import android.content.res.Configuration
import braze.BrazeManager
import llbaejwufq.Loader

class TridentMainApplication : Application() {

    private lateinit var TAG: String

    /**
     * Runs at construction, so it precedes onCreate.
     */
    init {
        // Instance state is set up by the native library
        `$llbaejwufq$E9975da3b`(this, `$llbaejwufq$B9975da3b`())
    }

    /**
     * External members are bound to native code; calling one before the library loads throws
     * UnsatisfiedLinkError.
     */
    private external fun initializeBraze()

    override external fun onConfigurationChanged(newConfig: Configuration)

    override external fun onCreate()

    companion object {
        private var instanceApplication: TridentMainApplication? = null

        private var mBrazeManager: BrazeManager? = null

        // Runs once when the class is initialised, before any instance exists, so the library is
        // loaded before the instance init calls it.
        init {
            // Loads the native library that implements this class's methods
            System.loadLibrary("llbaejwufq")
            Loader.l(-1825074838)
            `$llbaejwufq$COI`()
            Loader.l(-787877234)
        }

        @JvmStatic
        private external fun `$llbaejwufq$B9975da3b`(): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$COI`()

        @JvmStatic
        private external fun `$llbaejwufq$E9975da3b`(p0: Any?, p1: Any?)

        @JvmStatic
        external fun getInstance(): TridentMainApplication

        external fun getMBrazeManager(): BrazeManager?

        external fun setMBrazeManager(manager: BrazeManager?)
    }
}
