package com.renlalio.trident.app.startup

import android.animation.Animator

/**
 * Hands the end of the logo's fade-out to activity.
 */
class SplashAnimatorListenerB(val activity: SplashActivity) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) = SplashActivity.p(activity)

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
