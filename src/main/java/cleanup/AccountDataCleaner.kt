package cleanup

import android.content.Context

/** Deletes the files the app cached for the account that was deleted. */
class AccountDataCleaner(private val context: Context) {
    fun clean() {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
