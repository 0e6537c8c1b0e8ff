/*
 * Stores application status and sensor state in the default shared preferences, with one key per
 * field. Each property getter reads its key and falls back to a fixed default, and each setter
 * writes the key through the apply extension below. getFullSensorState rebuilds a SensorState from
 * all the properties, and setFullSensorState writes every field back, so a sensor snapshot can be
 * saved and later restored.
 */
package com.renlalio.trident.app.core.state

import android.content.Context
import android.content.SharedPreferences

import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.core.state.application.ApplicationStatus

import app.glucose2.SensorLifeState

import androidx.preference.PreferenceManager

/**
 * Runs [block] on a new editor of these preferences and applies the changes.
 */
fun SharedPreferences.apply(block: SharedPreferences.Editor.() -> Unit) {
    // A new editor is opened on every call, so each property setter commits its own separate batch
    // of changes.
    val editor = edit()
    editor.block()
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // getter called right after a setter sees the new value.
    editor.apply()
}

class AppCorePref(
    context: Context,
) : CorePreferences {

    companion object {

        /**
         * These strings are the stored key names. If one is renamed, values saved under the old
         * name can no longer be read, and the getter returns its default.
         */
        private const val APPLICATION_STATUS_KEY = "ACApplicationStatusKey"
        private const val SENSOR_STATE_KEY = "ACSensorState"
        private const val SENSOR_ID_KEY = "ACSensorStateSensorId"
        private const val SENSOR_LIFE_KEY = "ACSensorStateLifeState"
        private const val SENSOR_ERROR_KEY = "ACSensorStateError"
        private const val SENSOR_ESA_CHECK_KEY = "ACSensorStateESACheck"
        private const val SENSOR_WARMUP_KEY = "ACSensorStateRemainingWarmUp"
        private const val SENSOR_REMAINING_WEAR_KEY = "ACSensorStateRemainingWear"
        private const val SENSOR_PAIRED_KEY = "ACSensorStatePaired"
        private const val SENSOR_NAI_KEY = "ACSensorStateNAIEnabled"
        private const val SENSOR_BLE_DISCONNECT_COUNT_KEY = "ACSensorBLEDisconnectCount"
    }

    /**
     * The preferences are loaded lazily, on the first property access, through the captured
     * context.
     */
    private val sharedPref: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    /**
     * When the key is missing, the empty default string is passed to getApplicationStatus, which
     * decides the result.
     */
    override var appState: ApplicationStatus
        get() = ApplicationStatus.getApplicationStatus(sharedPref.getString(APPLICATION_STATUS_KEY, ""))
        set(value) {
            sharedPref.apply{
                putString(APPLICATION_STATUS_KEY, value.rawValue)
            }
        }

    override var sensorState: SensorState.SensorStateValue
        get() = SensorState.getSensorStateValue(sharedPref.getString(SENSOR_STATE_KEY, ""))
        set(value) {
            sharedPref.apply{
                putString(SENSOR_STATE_KEY, value.rawValue)
            }
        }

    /**
     * A null default means no sensor id has been stored. Writing null through putString removes
     * the key.
     */
    override var sensorId: String?
        get() = sharedPref.getString(SENSOR_ID_KEY, null)
        set(value) {
            sharedPref.apply{
                putString(SENSOR_ID_KEY, value)
            }
        }

    /**
     * When nothing has been stored, the raw value 1 is passed to fromValue.
     */
    override var sensorLifeState: SensorLifeState
        get() = SensorLifeState.fromRawValue(sharedPref.getInt(SENSOR_LIFE_KEY, 1))
        set(value) {
            sharedPref.apply{
                putInt(SENSOR_LIFE_KEY, value.rawValue)
            }
        }

    override var sensorError: SensorState.SensorError
        get() = SensorState.getSensorError(sharedPref.getString(SENSOR_ERROR_KEY, ""))
        set(value) {
            sharedPref.apply{
                putString(SENSOR_ERROR_KEY, value.rawValue)
            }
        }

    /**
     * This getter and the warm-up and wear getters below return -1 when their key has never been
     * written.
     */
    override var esaCheck: Int
        get() = sharedPref.getInt(SENSOR_ESA_CHECK_KEY, -1)
        set(value) {
            sharedPref.apply{
                putInt(SENSOR_ESA_CHECK_KEY, value)
            }
        }

    override var remainingWarmup: Int
        get() = sharedPref.getInt(SENSOR_WARMUP_KEY, -1)
        set(value) {
            sharedPref.apply{
                putInt(SENSOR_WARMUP_KEY, value)
            }
        }

    override var remainingWear: Int
        get() = sharedPref.getInt(SENSOR_REMAINING_WEAR_KEY, -1)
        set(value) {
            sharedPref.apply{
                putInt(SENSOR_REMAINING_WEAR_KEY, value)
            }
        }

    override var isSensorPaired: Boolean
        get() = sharedPref.getBoolean(SENSOR_PAIRED_KEY, false)
        set(value) {
            sharedPref.apply{
                putBoolean(SENSOR_PAIRED_KEY, value)
            }
        }


    override var isNaiEnabled: Boolean
        get() = sharedPref.getBoolean(SENSOR_NAI_KEY, false)
        set(value) {
            sharedPref.apply{
                putBoolean(SENSOR_NAI_KEY, value)
            }
        }
    /**
     * The counter reads as 0 until a value has been stored.
     */
    override var bleDisconnectCount: Int
        get() = sharedPref.getInt(SENSOR_BLE_DISCONNECT_COUNT_KEY, 0)
        set(value) {
            sharedPref.apply{
                putInt(SENSOR_BLE_DISCONNECT_COUNT_KEY, value)
            }
        }

    override fun getFullSensorState(): SensorState? {

        val sensorState = sensorState
        // If no sensor id is stored, the whole snapshot is null, even when the other keys hold
        // values.
        val sensorId = sensorId ?: return null
        val sensorLifeState = sensorLifeState
        val error = sensorError
        val esaCheck = esaCheck
        val remainingWarmup = remainingWarmup
        val remainingWear = remainingWear
        val isPaired = isSensorPaired
        val isNaiEnabled = isNaiEnabled
        val bleCount = bleDisconnectCount
        // The tenth argument is always null because that field is never persisted, so a save and
        // restore loses it.
        return SensorState(
            sensorState,
            sensorId,
            sensorLifeState,
            error,
            esaCheck,
            remainingWarmup,
            remainingWear,
            isPaired,
            isNaiEnabled,
            null,
            bleCount
        )
    }

    override fun setFullSensorState(state: SensorState?) {
        // A null state leaves all stored values as they are and does not clear them.
        if (state == null) return
        // Each assignment runs its property setter, so the fields are written one after another as
        // separate applies.
        sensorState = state.state
        sensorId = state.sensorId
        sensorLifeState = state.sensorLifeState
        sensorError = state.sensorError
        esaCheck = state.esaCheck
        remainingWarmup = state.remainingWarmup
        remainingWear = state.remainingWear
        isSensorPaired = state.paired
        isNaiEnabled = state.naiEnabled
        bleDisconnectCount = state.bleDisconnectCount
    }
}
