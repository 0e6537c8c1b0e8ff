/*
 * Builds the value behind SplashActivity's binding lazy delegate.
 */
package com.renlalio.trident.app.startup

import databinding.ActivitySplashBinding
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Zero-argument function returning an ActivitySplashBinding for activity.
 */
class ViewModelInitializer(val activity: SplashActivity) : Lambda<ActivitySplashBinding>(0), Function0<ActivitySplashBinding> {

    /**
     * The one-argument inflate creates the views without a parent; SplashActivity.onCreate
     * attaches the root through setContentView.
     */
    override fun invoke(): ActivitySplashBinding = ActivitySplashBinding.inflate(activity.layoutInflater)
}
