package com.renlalio.trident.app.startup

import databinding.ActivitySplashBinding
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import llbaejwufq.Loader
import llbaejwufq.Value

/**
 * Zero-argument function returning an ActivitySplashBinding for activity. nativeState[1] must be a
 * Value holding the arity, or construction throws before init.
 */
class ViewModelInitializer private constructor(
    val activity: SplashActivity,
    nativeState: Array<Any?>
) : Lambda<ActivitySplashBinding>((nativeState[1] as Value).i), Function0<ActivitySplashBinding> {

    // Native setup supplies the lambda arity and finishes initialization
    constructor(activity: SplashActivity) : this(activity, `$llbaejwufq$B43a04ed9`(activity))

    /**
     * This runs after the Lambda constructor, using the same state array.
     */
    init {
        `$llbaejwufq$E43a04ed9`(this, nativeState)
    }

    external override fun invoke(): ActivitySplashBinding

    companion object {
        init {
            Loader.l(-2721307)
        }

        @JvmStatic
        private external fun `$llbaejwufq$B43a04ed9`(activity: SplashActivity): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E43a04ed9`(target: Any?, state: Any?)
    }
}
