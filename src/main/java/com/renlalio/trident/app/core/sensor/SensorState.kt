/*
 * What the app knows about the current sensor: its session state, id, life stage, last error, the
 * remaining ESA check, warm-up and wear minutes, the link flags and the sensor's details.
 * SensorStateManager keeps one and stores it field by field in the core preferences, so the raw
 * values of the two nested enums are what the preferences hold.
 */
package com.renlalio.trident.app.core.sensor

import app.glucose2.SensorInfo
import app.glucose2.SensorLifeState
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SensorErrorEvent

class SensorState(
    /** Also readable as getState(). */
    @get:JvmName("stateValue")
    var state: SensorStateValue,
    var sensorId: String,
    var sensorLifeState: SensorLifeState,
    var sensorError: SensorError,
    /** Minutes left in a running ESA check; 0 when none runs. */
    var esaCheck: Int,
    var remainingWarmup: Int,
    var remainingWear: Int,
    var paired: Boolean,
    var naiEnabled: Boolean,
    /** Not kept in the preferences, so a restored state has none until the sensor is looked up. */
    var sensor: SensorInfo?,
    var bleDisconnectCount: Int
) {

    fun getState(): SensorStateValue = state

    /**
     * The sensor session as a whole.
     */
    enum class SensorStateValue(val rawValue: String) {
        /** Started and warming up, or past warm-up and giving readings. */
        SENSOR_WARMUP("sensorWarmup"),
        /** The session is over: expired, ended by an error or by the user. */
        SENSOR_ENDED("sensorEnded")
    }

    /**
     * The sensor's current error, shown by the home banner and the sensor error dialogs; the raw
     * value is also the text logged for scan errors.
     */
    enum class SensorError(val rawValue: String) {
        SENSOR_NO_ERROR("sensorNoError"),
        SENSOR_IN_WARMUP("sensorInWarmup"),
        SENSOR_EXPIRED("sensorExpired"),
        SENSOR_TERMINATED("sensorTerminated"),
        SENSOR_INSERTION_FAILURE("sensorInsertionFailure"),
        SENSOR_NOT_COMPATIBLE("sensorNotCompatible"),
        SENSOR_NOT_YOURS("sensorNotYours"),
        SENSOR_ALREADY_STARTED("sensorAlreadyStarted"),
        SENSOR_TRANSMISSION_ERROR("sensorTransmissionError"),
        SENSOR_ESA_CHECK("sensorEsaCheck"),
        SENSOR_HOT("sensorHot"),
        SENSOR_COLD("sensorCold"),
        INVALID_DATA("invalidData")
    }

    override fun toString(): String =
        "SensorState(state=$state, sensorId=$sensorId, sensorLifeState=$sensorLifeState, " +
            "sensorError=$sensorError, esaCheck=$esaCheck, remainingWarmup=$remainingWarmup, " +
            "remainingWear=$remainingWear, paired=$paired, naiEnabled=$naiEnabled, " +
            "bleDisconnectCount=$bleDisconnectCount)"

    companion object {
        /**
         * The stored raw value back as a state; an empty or unknown value means no running session
         * and gives SENSOR_ENDED.
         */
        fun getSensorStateValue(rawValue: String?): SensorStateValue =
            SensorStateValue.values().find { it.rawValue == rawValue } ?: SensorStateValue.SENSOR_ENDED

        /**
         * The stored raw value back as an error; an empty or unknown value gives SENSOR_NO_ERROR.
         */
        fun getSensorError(rawValue: String?): SensorError =
            SensorError.values().find { it.rawValue == rawValue } ?: SensorError.SENSOR_NO_ERROR

        /**
         * The error a session-ending sensor error stands for: code 3 a failed insertion, 5 and 6
         * the end of the wear time, any other code (7 and 8 among them) a sensor to replace.
         */
        fun from(event: MSLibre3SensorErrorEvent): SensorError =
            when (event.errorCode) {
                3 -> SensorError.SENSOR_INSERTION_FAILURE
                5, 6 -> SensorError.SENSOR_EXPIRED
                else -> SensorError.SENSOR_TERMINATED
            }
    }
}
