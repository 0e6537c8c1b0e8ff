package com.renlalio.trident.app.startup

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import llbaejwufq.Loader
import llbaejwufq.Value

/**
 * Zero-argument function returning a SplashViewModel for activity. nativeState[1] must be a Value
 * holding the arity, or construction throws before init.
 */
class BindingInitializer private constructor(
    val activity: SplashActivity,
    nativeState: Array<Any?>
) : Lambda<SplashViewModel>((nativeState[1] as Value).i), Function0<SplashViewModel> {

    // Native setup supplies the lambda arity and finishes initialization
    constructor(activity: SplashActivity) : this(activity, `$llbaejwufq$B43ca955c`(activity))

    /**
     * This runs after the Lambda constructor, using the same state array.
     */
    init {
        `$llbaejwufq$E43ca955c`(this, nativeState)
    }

    external override fun invoke(): SplashViewModel

    companion object {
        init {
            Loader.l(867321312)
        }

        @JvmStatic
        private external fun `$llbaejwufq$B43ca955c`(activity: SplashActivity): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E43ca955c`(target: Any?, state: Any?)
    }
}
