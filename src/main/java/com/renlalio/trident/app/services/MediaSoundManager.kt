/*
 * Plays alarm sounds, one MediaPlayer per notification channel, and temporarily changes the
 * device's music volume and Do Not Disturb filter while they play. Public methods on the outer
 * class hand off to a lazily created inner AlarmsMediaManager, mostly inside coroutines on
 * Dispatchers.Default. When the player map is empty, the inner manager first saves the music
 * volume and interruption filter. It may then force the filter to allow everything and raise the
 * volume. Stopping restores the saved values and clears that state. Companion helpers read
 * notification state from a NotificationManager and hold no state of their own.
 */
package com.renlalio.trident.app.services

import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlin.math.roundToInt

/**
 * Launched coroutines inherit the main dispatcher unless they name another, and the coroutine name
 * labels them when debugging.
 */
class MediaSoundManager : CoroutineScope by MainScope() + CoroutineName("AlarmForegroundServiceScope") {

    companion object {
        /**
         * Sentinel meaning "not captured", used for DND mode, song id and a missing maximum
         * volume.
         */
        private const val NULL_INT = -1
        const val INTERRUPTION_FILTER_ALL = 1
        const val PRIORITY_CATEGORY_MEDIA = 64
        const val NOTIFICATION_CHANNEL_ID = "alarm_foreground_service"
        const val NOTIFICATION_CHANNEL_NAME = "AlarmForegroundServiceChannel"
        const val NOTIFICATION_ID = 1

        /**
         * Snapshot of one audio stream's volume range and level, taken before playback so it can
         * be restored.
         */
        data class VolumeSettingsCache(
            val min: Int,
            val max: Int,
            val current: Int
        )

        /**
         * Returns the current interruption filter, or the sentinel when no manager is given.
         */
        private fun fetchDnDMode(notificationManager: NotificationManager?): Int {
            return notificationManager?.currentInterruptionFilter ?: NULL_INT
        }

        /**
         * Returns the ids of alarm channels that are missing or set to IMPORTANCE_NONE. An empty
         * list means every checked channel can sound.
         */
        private fun fetchDisabledChannels(notificationManager: NotificationManager): ArrayList<String> {
            val disableChannels: ArrayList<String> = arrayListOf()


            val channels = mutableListOf(
                AppCountryResolver.AlarmChannels.primaryAlarmChannel(),
                AppCountryResolver.AlarmChannels.secondaryAlarmChannel(),
                AppCountryResolver.AlarmChannels.tertiaryAlarmChannel()
            ).apply {
                // The low-alarm channel is only checked when the config value is the string
                // "true", ignoring case. A missing value, a non-string value or any other text
                // leaves it out.
                val enableLowAlarm =
                    AppConfig.retrieveConfigurationForKey("FixedLowAlarmDefaultEnabled") as? String
                if (enableLowAlarm?.toBoolean() == true) {
                    add(
                        AppCountryResolver
                            .AlarmChannels.lowAlarmChannel()
                    )
                }
            }

            channels.forEach {
                if (isChannelEnabled(notificationManager = notificationManager, channelId = it).not()) {
                    disableChannels.add(it)
                }
            }

            return disableChannels
        }

        /**
         * True only when the DND policy's priority-category bitmask has the media bit (64) set. A
         * null manager or policy gives false.
         */
        private fun fetchMediaExpected(notificationManager: NotificationManager?): Boolean {
            val notificationPolicy = notificationManager?.notificationPolicy
            val categories = notificationPolicy?.priorityCategories
            return categories != null && (categories and PRIORITY_CATEGORY_MEDIA) != 0
        }

        private fun hasNotificationPolicyAccess(notificationManager: NotificationManager?): Boolean {
            return notificationManager?.isNotificationPolicyAccessGranted ?: false
        }

        /**
         * A channel that was never created counts as disabled, the same as one muted by the user.
         */
        private fun isChannelEnabled(notificationManager: NotificationManager, channelId: String): Boolean {
            val channel = notificationManager.getNotificationChannel(channelId)
            return channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
        }
    }


    /**
     * The notification manager is shared by both classes for reading and writing the interruption
     * filter.
     */
    private val notificationManager: NotificationManager = Bootstrapper.notificationManager

    /**
     * Created on first use, so the audio manager is only read from the bootstrapper at that point.
     */
    private val mediaManager: AlarmsMediaManager by lazy { AlarmsMediaManager() }

    private inner class AlarmsMediaManager {

        ////////////////////////////////////// START HELPERS FOR AlarmsMediaManager -------------------------------------------

        private val audioManager: AudioManager = Bootstrapper.audioManager

        /**
         * Active players keyed by channel id. Emptiness of this map decides whether a new play
         * call re-snapshots volume and DND.
         */
        private var mediaPlayers: MutableMap<String, MediaPlayer> = HashMap()

        /////////////////////////////// ---------- PRIVATE PROPERTIES  -------------------------------------------

        private var dndMode: Int = NULL_INT
        private var songId: Int = NULL_INT
        /**
         * Null until the first play call of a session. It is cleared by resetVolumes so the next
         * session takes a fresh snapshot.
         */
        private var musicVolumeSettings: VolumeSettingsCache? = null
        private var isMediaExcepted: Boolean = false

        /////////////////////////////// ---------- END PRIVATE PROPERTIES  -------------------------------------------


        /////////////////////////////// ---------- PRIVATE METHODS  -------------------------------------------

        // Caches volume and DND state before the first player starts; when overriding DND,
        // lifts a low music volume to 68% of its maximum.
        private fun canPlayWithCaching(overrideDnd: Boolean): Boolean {
            // Only the first player of a session does the setup. Later calls while players exist
            // always return true.
            if (mediaPlayers.isEmpty()) {
                if (musicVolumeSettings == null) fetchVolumes()

                // Without policy access, dndMode keeps its last value and the filter is never
                // changed.
                if (MediaSoundManager.hasNotificationPolicyAccess(notificationManager)) {
                    dndMode = MediaSoundManager.fetchDnDMode(notificationManager)
                    isMediaExcepted = MediaSoundManager.fetchMediaExpected(notificationManager)

                    if (overrideDnd && dndMode != NotificationManager.INTERRUPTION_FILTER_ALL) {
                        setDnDMode(NotificationManager.INTERRUPTION_FILTER_ALL)
                    }
                }

                // Example: with a max of 15, 15 × 0.68 = 10.2 rounds to 10. A current level of 6
                // is below 15 / 2 = 7 (integer division), so it is raised to 10, while a level of
                // 7 is left alone.
                val maxVolume =
                    ((musicVolumeSettings?.max ?: NULL_INT) * 0.68).roundToInt()


                if (overrideDnd) {
                    val currentVolume = musicVolumeSettings?.current ?: 0

                    if (currentVolume < (musicVolumeSettings?.max ?: 0) / 2)
                        setVolume(
                            AudioManager.STREAM_MUSIC,
                            maxVolume
                        )
                } else {
                    // Without an override, playback is refused only when DND is active and the
                    // policy does not have the media category set.
                    if (dndMode != NULL_INT && dndMode != NotificationManager.INTERRUPTION_FILTER_ALL &&
                        !isMediaExcepted
                    ) return false
                }
            }
            return true
        }

        private fun fetchVolume(streamType: Int): VolumeSettingsCache {
            // The minimum volume can only be queried from API 28, so -1 is stored on older
            // devices.
            val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audioManager.getStreamMinVolume(
                streamType
            ) else -1
            val max = audioManager.getStreamMaxVolume(streamType)
            val current = audioManager.getStreamVolume(streamType)
            return VolumeSettingsCache(min, max, current)
        }


        private fun fetchVolumes() {
            this.musicVolumeSettings = fetchVolume(AudioManager.STREAM_MUSIC)
        }

        /**
         * Puts the saved filter back only if the current one differs. A sentinel saved value is
         * ignored by setDnDMode.
         */
        private fun resetDND() {
            val newMode = MediaSoundManager.fetchDnDMode(notificationManager)
            if (newMode != dndMode) {
                setDnDMode(dndMode)
            }
        }

        private fun setDnDMode(mode: Int) {
            val log = { "[AlarmsMediaManager][SET_DND]=$mode" }
            if (!MediaSoundManager.hasNotificationPolicyAccess(notificationManager)) {
                val log = { "[AlarmsMediaManager][SET_DND]=cannotSet" }
                return
            }
            // A sentinel mode means nothing was captured, so the filter is left as it is.
            if (mode != NULL_INT) {
                val log = { "[AlarmsMediaManager][SET_DND]=Setting DND Mode" }
                notificationManager.setInterruptionFilter(mode)
            }
        }

        /**
         * Sets the volume without showing UI or playing a sound, then reads the level back. It
         * retries up to three times, 100 ms apart, until the read-back matches. This blocks the
         * calling thread.
         */
        private fun setVolume(streamType: Int, volume: Int) {
            var retries = 3
            do {
                audioManager.setStreamVolume(streamType, volume, 0)
                val newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val volumeSet = newVolume == volume
                if (!volumeSet) {
                    Thread.sleep(100)
                    retries--
                } else {
                    retries = 0
                }
            } while (retries > 0)

        }

        /////////////////////////////// ---------- END PRIVATE METHODS  -------------------------------------------

        /////////////////////////////// ---------- PUBLIC METHODS  -------------------------------------------

        fun isAnyPlaying(): Boolean {
            return if (mediaPlayers.isNotEmpty()) {
                mediaPlayers.any { it.value.isPlaying }
            } else false
        }

        /**
         * This also overwrites the saved dndMode, which resetDND later restores.
         */
        fun isDeviceDndOn(): Boolean {
            dndMode = MediaSoundManager.fetchDnDMode(notificationManager = notificationManager)
            return dndMode == NotificationManager.INTERRUPTION_FILTER_PRIORITY
        }

        /**
         * The new player starts before any existing player on the same channel is stopped.
         * Stopping that player goes through stop(true), which restores volume and DND.
         */
        fun playId(resId: Int, channel: String, overrideDnd: Boolean) {
            val log = { "[AlarmsMediaManager][PLAY_MEDIA][CHANNEL]=$channel" }
            val canPlay = canPlayWithCaching(overrideDnd)
            if (!canPlay) return
            val player = MediaPlayer.create(TridentMainApplication.context, resId)
            player.start()
            stopPlayerForChannelId(channel)
            mediaPlayers[channel] = player
        }


        /**
         * Unlike playId, this replaces any existing map entry for the channel and releases the old
         * player without restoring volume or DND.
         */
        fun playUri(uri: Uri, channel: String, overrideDnd: Boolean) {
            val log = { "[AlarmsMediaManager][PLAY_MEDIA][CHANNEL]=$channel" }
            val overrideDndLog = { "[AlarmsMediaManager][PLAY_MEDIA][OVERRIDE_DND]=$overrideDnd" }

            val canPlay = canPlayWithCaching(overrideDnd)
            if (!canPlay) return
            val player = MediaPlayer.create(TridentMainApplication.context, uri) ?: return
            player.start()
            mediaPlayers.put(channel, player)?.release()
        }

        fun resetPlayer() {
            resetVolumes()
            resetDND()
        }

        /**
         * The player is stopped, reset and released but stays in the map. Callers remove or clear
         * the entry themselves.
         */
        fun resetPlayerChannel(channelId: String) {
            mediaPlayers[channelId]?.stop()
            mediaPlayers[channelId]?.reset()
            mediaPlayers[channelId]?.release()
        }

        fun resetState() {
            isMediaExcepted = false
            dndMode = NULL_INT
            songId = NULL_INT
        }


        /**
         * Restores the saved music level, then drops the snapshot so the next first play takes a
         * new one.
         */
        fun resetVolumes() {
            musicVolumeSettings?.let {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, it.current, 0)
            }
            musicVolumeSettings = null
        }

        /**
         * Unless forced, the state is only reset when no player is playing. The players themselves
         * are neither stopped nor removed.
         */
        fun stop(force: Boolean) {

            val anyIsPlaying = mediaPlayers.any { it.value.isPlaying }

            if (anyIsPlaying.not() || force) {
                resetPlayer()
                resetState()
            }
        }

        /**
         * This also restores volume and DND and clears the cached state for the whole manager,
         * even if other channels still hold players.
         */
        fun stopPlayerForChannelId(channelId: String) {
            val log = { "[AlarmsMediaManager][STOP_MEDIA][CHANNEL]=$channelId" }
            if (mediaPlayers.containsKey(channelId)) {
                resetPlayerChannel(channelId)
                mediaPlayers.remove(channelId)
                stop(true)
            }
        }

        fun stopPlayers() {
            mediaPlayers.forEach {
                resetPlayerChannel(it.key)
            }
            // This empties the map but does not restore volume or DND. stopAllChannels does that
            // by calling resetPlayer and resetState next.
            mediaPlayers.clear()
        }

        ////////////////////////////////////// END HELPERS FOR AlarmsMediaManager -------------------------------------------
    }

    fun isAnyPlaying(): Boolean {
        return synchronized(mediaManager) { mediaManager.isAnyPlaying() }
    }

    fun isDeviceDndOn(): Boolean {
        return synchronized(mediaManager) { mediaManager.isDeviceDndOn() }
    }

    /**
     * The volume parameter is not passed on. The playback level comes only from the override-DND
     * logic. Existing players are stopped on the calling thread before the new one starts in the
     * background.
     */
    fun playUri(uri: Uri, channel: String, overrideDnd: Boolean = false, volume: Int = 0) {
        val log = { "[AlarmsMediaManager][PLAY_URI][RESET]=true" }
        if (isAnyPlaying()) {
            stopAllChannels()
        }
        launch(Dispatchers.Default) {
            synchronized(mediaManager) { mediaManager.playUri(uri, channel, overrideDnd) }
        }
    }

    /**
     * This always forces a reset of volume, DND and cached state, even while players are still
     * playing.
     */
    fun stop() {
        launch(Dispatchers.Default) {
            synchronized(mediaManager) { mediaManager.stop(true) }
        }
    }


    /**
     * Runs on the caller's thread, not in a coroutine. It releases all channels, then restores
     * volume and DND, then clears the cached DND state.
     */
    fun stopAllChannels() = synchronized(mediaManager) {
        mediaManager.stopPlayers()
        mediaManager.resetPlayer()
        mediaManager.resetState()
    }

    /**
     * Runs on Dispatchers.Default, so it may run after later calls made on the caller's thread.
     */
    fun stopChannel(channel: String) {
        launch(Dispatchers.Default) {
            synchronized(mediaManager) { mediaManager.stopPlayerForChannelId(channelId = channel) }
        }
    }
}
