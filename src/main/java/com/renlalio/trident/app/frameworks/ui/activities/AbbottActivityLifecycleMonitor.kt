/*
 * Tracks whether any activity of the app exists and whether any is started, and reports each
 * change to an optional listener. The Builder creates the callback object, registers it with the
 * Application and hands it to the monitor, whose two flags only read the callback's state. Each
 * flag is driven by a counter. The first increment from zero sets the flag and notifies the
 * listener. Decrements run on the main thread after a short delay, and the flag is cleared only
 * when the count is back at zero.
 */
package com.renlalio.trident.app.frameworks.ui.activities

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class AbbottActivityLifecycleMonitor private constructor(private val impl: ActivityLifecycleCallbackImpl){
    val isForeground: Boolean get() = impl.isForeground
    val isOpened: Boolean get() = impl.isOpened



    class Builder constructor (private val app: Application){
        var abbottActivityLifecycleListener: AbbottActivityLifecycleListener? = null
        fun withListener(abbottActivityLifecycleListener:AbbottActivityLifecycleListener) = apply { this.abbottActivityLifecycleListener = abbottActivityLifecycleListener }
        fun build(): AbbottActivityLifecycleMonitor{
            val impl = ActivityLifecycleCallbackImpl(abbottActivityLifecycleListener)
            app.registerActivityLifecycleCallbacks(impl)
            return AbbottActivityLifecycleMonitor(impl)
        }
    }

    private class ActivityLifecycleCallbackImpl(private val abbottActivityLifecycleListener: AbbottActivityLifecycleListener? = null): Application.ActivityLifecycleCallbacks{
        internal var isOpened = false
        internal var isForeground = false

        private var activityCreatedCount = 0
        private var activityStartedCount = 0
        private val ActivityStackTransitionDebounceMillis = 10L
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            if(activityCreatedCount == 0 && !isOpened) {
                isOpened = true
                 abbottActivityLifecycleListener?.onAppOpened()
            }
            activityCreatedCount++
        }
        override fun onActivityDestroyed(activity: Activity) {
            // Delaying the decrement gives the next activity time to be created. For example, when
            // A finishes and B opens, B's create raises the count to 2 before A's decrement brings
            // it to 1, so no close is reported.
            mainHandler.postDelayed({
                // The guard keeps the count from going below zero when a destroy or stop arrives
                // for an activity that was counted before the callbacks were registered.
                if(activityCreatedCount > 0) activityCreatedCount--
                if(activityCreatedCount == 0 && isOpened) {
                    isOpened = false
                    abbottActivityLifecycleListener?.onAppClosed()
                }
            }, ActivityStackTransitionDebounceMillis)
        }

        override fun onActivityStarted(activity: Activity) {
            if(activityStartedCount == 0 && !isForeground) {
                isForeground = true
                abbottActivityLifecycleListener?.onAppGotoForeground()
            }
            activityStartedCount++
        }
        override fun onActivityStopped(activity: Activity) {
            mainHandler.postDelayed({
                if(activityStartedCount > 0) activityStartedCount--
                if(activityStartedCount == 0 && isForeground) {
                    isForeground = false
                    abbottActivityLifecycleListener?.onAppGotoBackground()
                }
            }, ActivityStackTransitionDebounceMillis)
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
