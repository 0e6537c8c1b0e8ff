package app.results

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * An [ActivityResultContract] that takes an [Intent] as an input
 * and returns an [ActivityResult] as an output.
 */
class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {

    /**
     * The code and intent pass through unchanged, so callers must check the result code
     * themselves.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    /**
     * The given intent is launched as is, and context is unused.
     */
    override fun createIntent(context: Context, input: Intent): Intent {
        return input
    }

    companion object {
        /**
         * Intent extra key for an ActivityOptions bundle.
         */
        const val EXTRA_ACTIVITY_OPTIONS_BUNDLE =
            "androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE"
    }
}
