/*
 * Plays feedback for an NFC sensor scan result. It plays a raw sound on a fixed channel ID through
 * the Bootstrapper's media sound manager, vibrates with a matching waveform, and schedules a stop
 * of that channel after a delay.
 */
package com.renlalio.trident.app.services.sound

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.AlarmSoundHelper
import com.renlalio.trident.app.util.CoroutineUtils
import com.freestylelibre3.app.es.R

class TridentSoundController(private val context: Context) : NfcSoundController {

    private val TAG = TridentSoundController::class.java.name

    companion object{

        /**
         * Timings are in milliseconds and alternate between waiting and vibrating: here a 0 ms
         * wait, then 200 ms of vibration.
         */
        val VIBRATION_STARTED = longArrayOf(0, 200)
        val VIBRATION_SUCCESS = longArrayOf(0, 300)
        val VIBRATION_ERROR = longArrayOf(0, 600)

        val MILLI_SECONDS_DELAY_BEFORE_STOPPING_SOUND = 2000L
        val MILLI_SECONDS_DELAY_BEFORE_STOPPING_ALARM_SOUND = 35_000L
    }

    private fun playVibration(ls: LongArray) {
        // With as?, a service that is not a Vibrator gives null, and the vibration is skipped
        // rather than throwing.
        val vibr = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // Repeat index -1 plays the waveform once.
        val v = VibrationEffect.createWaveform(ls, -1)
        vibr?.vibrate(v)
    }


    override fun playNfcScanError() {
        val linkToAlarm = AlarmSoundHelper.getRawResourceUri(context, R.raw.error)
        Bootstrapper.mediaSoundManager.playUri(linkToAlarm, "Sensor Scan Dummy Channel ID", true)
        playVibration(VIBRATION_ERROR)
        // The stop ends the channel 2000 ms after this call, however long the sound is.
        CoroutineUtils.launchWithDelay(MILLI_SECONDS_DELAY_BEFORE_STOPPING_SOUND) {
            Bootstrapper.mediaSoundManager.stopChannel("Sensor Scan Dummy Channel ID")
        }
    }

    override fun playNfcScanSuccess() {
        val linkToAlarm = AlarmSoundHelper.getRawResourceUri(context, R.raw.success)
        Bootstrapper.mediaSoundManager.playUri(linkToAlarm, "Sensor Scan Dummy Channel ID", true)
        playVibration(VIBRATION_SUCCESS)
        CoroutineUtils.launchWithDelay(MILLI_SECONDS_DELAY_BEFORE_STOPPING_SOUND) {
            Bootstrapper.mediaSoundManager.stopChannel("Sensor Scan Dummy Channel ID")
        }
    }
}
