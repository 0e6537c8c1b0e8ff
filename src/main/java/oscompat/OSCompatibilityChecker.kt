package oscompat

import android.content.Context
import compatibility.CompatibilityStatus

/** Tells whether the phone/OS compatibility check is switched on by the app config. */
object OSCompatibilityChecker {
    @JvmStatic
    fun isCheckEnabled(context: Context): Boolean = CompatibilityStatus.isCheckEnabled()
}
