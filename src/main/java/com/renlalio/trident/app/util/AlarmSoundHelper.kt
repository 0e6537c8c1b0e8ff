package com.renlalio.trident.app.util

import android.content.Context
import android.net.Uri
import androidx.annotation.RawRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Alarm tones kept in the app's raw resources. */
object AlarmSoundHelper {

    /** The android.resource Uri of a raw resource, usable as a notification sound. */
    fun getRawResourceUri(context: Context, @RawRes rawRes: Int): Uri =
        Uri.parse("android.resource://" + context.packageName + "/" + rawRes)

    /**
     * Copies the raw tone into the app's alarm tones folder under the given name, so it can be
     * picked as the sound of the alarm's notification channel. An existing copy is kept.
     */
    suspend fun setCustomAlarmTone(context: Context, name: String, @RawRes rawRes: Int): Uri =
        withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "alarm_tones").apply { mkdirs() }
            val tone = File(dir, name)
            if (!tone.exists()) {
                context.resources.openRawResource(rawRes).use { input ->
                    tone.outputStream().use { input.copyTo(it) }
                }
            }
            Uri.fromFile(tone)
        }
}
