package app.results

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.a_2

/**
 * Contract for allowing the user to request a permission. Input permission is a
 * String. Output of this is a Boolean indicating whether the permission was
 * granted (true) or denied (false).
 */
class RequestPermission : ActivityResultContract<String, Boolean>() {
    override fun createIntent(context: Context, input: String): Intent {
        return PermissionRequests.createIntent(arrayOf(input))
    }

    override fun getSynchronousResult(
        context: Context,
        input: String
    ): ResultHolder<Boolean>? {
        // PERMISSION_GRANTED from a_2.a gives true at once with no activity. Any other value
        // returns null, so the request intent is launched.
        if (a_2.a(
                context,
                input
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return ResultHolder(true)
        }
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        // A cancelled result or a missing intent counts as denied.
        if (intent == null || resultCode != RESULT_OK) return false
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults != null) {
            // One granted entry is enough for true. An empty or absent array gives false.
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    return true
                }
            }
        }
        return false
    }
}
