/*
 * Records one throwable as suppressed by another, using the platform's Throwable.addSuppressed
 * when the running SDK level allows it and the base strategy otherwise. The SDK level is read once
 * by reflection and then cached.
 */
package app.compat.errors

import android.annotation.SuppressLint
import android.os.Build

import platform.BaseSuppressionStrategy

open class SuppressionStrategy : BaseSuppressionStrategy() {
    private fun isSdkAtLeast(sdk: Int): Boolean {
        // An unknown SDK level counts as supported
        val version = SdkVersionHolder.sdkVersion ?: return true
        return version >= sdk
    }

    override fun recordSuppressed(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed exists on Android only from API 19, so lower levels fall back to
        // the inherited behaviour.
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.recordSuppressed(cause, exception)
        }
    }

    private object SdkVersionHolder {
        /**
         * SDK level read through reflection, null when it is not available or not positive.
         */
        val sdkVersion: Int? = run {
            @SuppressLint("PrivateApi")
            val sdkVersion: Any? = try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null)
            } catch (t: Throwable) {
                null
            }
            if (sdkVersion is Int && sdkVersion > 0) sdkVersion else null
        }
    }
}
