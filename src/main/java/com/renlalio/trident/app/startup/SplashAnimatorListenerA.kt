package com.renlalio.trident.app.startup

import android.animation.Animator
import llbaejwufq.Loader

/**
 * All four callbacks are native; this listener only carries activity for them.
 */
class SplashAnimatorListenerA(val activity: SplashActivity) : Animator.AnimatorListener {
    external override fun onAnimationCancel(animation: Animator)

    external override fun onAnimationEnd(animation: Animator)

    external override fun onAnimationRepeat(animation: Animator)

    external override fun onAnimationStart(animation: Animator)

    companion object {
        init {
            Loader.l(-658501419)
        }
    }
}
