/*
 * Builds the value behind SplashActivity's viewModel lazy delegate.
 */
package com.renlalio.trident.app.startup

import androidx.lifecycle.lifecycleScope
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Zero-argument function returning a SplashViewModel for activity.
 */
class BindingInitializer(val activity: SplashActivity) : Lambda<SplashViewModel>(0), Function0<SplashViewModel> {

    /**
     * Passes the activity's lifecycleScope, so work launched in that scope ends when the activity
     * is destroyed.
     */
    override fun invoke(): SplashViewModel = SplashViewModel(activity.lifecycleScope, Bootstrapper.getSharedPreferences(), Bootstrapper)
}
