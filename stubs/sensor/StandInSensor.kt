/*
 * Stands in for the glucose sensor and the sensor SDK's device adaptor (NFC activation, Bluetooth
 * link, warm-up and alarm-engine timing), which are not rebuilt. It is a plain device: an NFC scan of
 * a tag with an NFC-V (ISO 15693) interface starts it, the tag's id (ASCII) being its serial number;
 * it then "connects" (MSLibre3DeviceActivatedEvent), counts its warm-up down once a minute
 * (AMSensorWarmingUpEvent) to its end (AMSensorWarmupCompleteEvent), and after that sends one
 * realtime reading a minute, with a batch of historical readings every HISTORIC_INTERVAL minutes. The glucose values (mg/dL, comma separated,
 * used in turn) come from the GLUCOSE_VALUES_SETTING setting in the app's default preferences, or
 * else from the file the GLUCOSE_VALUES_FILE_PROPERTY system property names; with neither it sends
 * no readings. reportSensorError and endSession play a sensor error or the end of the session.
 * Events go to the callback the sensor service hands to init; timing runs on the main looper.
 */
package sensor

import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import app.glucose.GlycemicAlarmStatus
import app.glucose.ReadingStatus
import app.glucose2.Trend
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmingUpEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmupCompleteEvent
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.mobileservices.DeviceServiceAdaptor
import com.renlalio.trident.app.frameworks.mobileservices.MSDevice
import com.renlalio.trident.app.frameworks.mobileservices.MSEvent
import com.renlalio.trident.app.frameworks.mobileservices.iServiceAdaptorCallback
import com.renlalio.trident.app.frameworks.mobileservices.libre3.MSLibre3ActivationResponse
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceActivatedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3HistoricalReadingEndEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3HistoricalReadingEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SensorErrorEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SessionEndEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3ActivateParam
import java.io.File
import java.util.Date

object StandInSensor : DeviceServiceAdaptor {
    /** Setting (default preferences) with the glucose values in mg/dL, e.g. "112,118,125". */
    const val GLUCOSE_VALUES_SETTING = "stand_in_sensor_glucose_mgdl"
    /** System property naming a file with the glucose values, read when the setting is not set. */
    const val GLUCOSE_VALUES_FILE_PROPERTY = "standin.sensor.glucose.file"
    const val WARMUP_MINUTES = 60
    const val WEAR_MINUTES = 14 * 24 * 60
    const val HISTORIC_INTERVAL = 5
    private const val MINUTE = 60_000L
    private const val DEVICE_TYPE = 3

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var callback: iServiceAdaptorCallback? = null
    private var device: MSDevice? = null
    private var serialNumber: String? = null
    private var activation = Date(0)
    private var lifeCount = 0
    private var readingCount = 0
    private var suspended = false
    private val endedSerials = mutableSetOf<String>()
    private val history = mutableListOf<MSLibre3HistoricalReadingEvent.HistoricalReading>()
    private val tick = Runnable { onMinute() }

    override fun init(callback: iServiceAdaptorCallback) {
        this.callback = callback
    }

    /** The serial number of the running sensor, or null when none runs. */
    val serial: String?
        get() = serialNumber

    override fun activateDevice(deviceType: Int, param: Any): Any {
        val request = param as libre3ActivateParam
        // A tag without an NFC-V interface is no sensor of this kind.
        val nfcV = request.nfcV ?: return MSLibre3ActivationResponse(false, 1, null)
        val serial = String(nfcV.tag.id, Charsets.US_ASCII)
        val stats = MSLibre3ActivationResponse.NfcStats(false, false, 0L, 0, 1, 0)
        // A sensor whose session has ended answers that it is terminated (code 2).
        if (serial in endedSerials) return MSLibre3ActivationResponse(false, 2, stats)
        if (serial == serialNumber) {
            return MSLibre3ActivationResponse(true, 0, stats, activation, WEAR_MINUTES,
                maxOf(0, WARMUP_MINUTES - lifeCount), joinedActivatedSensor = true)
        }
        stop()
        serialNumber = serial
        device = MSDevice(deviceType)
        activation = Date()
        lifeCount = 0
        readingCount = 0
        history.clear()
        handler.post { connect(serial) }
        return MSLibre3ActivationResponse(true, 0, stats, activation, WEAR_MINUTES, WARMUP_MINUTES)
    }

    private fun connect(serial: String) {
        send(MSLibre3DeviceActivatedEvent(serial, serial, DEVICE_TYPE, 4, 1, 3, "1.0", activation,
            serial.toByteArray(), WARMUP_MINUTES, WEAR_MINUTES, 0, 1, 0, 1.0, false))
        EventBus.getInstance().sendEvent(AMSensorWarmingUpEvent(WARMUP_MINUTES))
        handler.postDelayed(tick, MINUTE)
    }

    private fun onMinute() {
        val serial = serialNumber ?: return
        lifeCount++
        if (lifeCount <= WARMUP_MINUTES) {
            EventBus.getInstance().sendEvent(AMSensorWarmingUpEvent(WARMUP_MINUTES - lifeCount))
            if (lifeCount == WARMUP_MINUTES) EventBus.getInstance().sendEvent(AMSensorWarmupCompleteEvent())
        } else if (!suspended) {
            glucoseValues().takeIf { it.isNotEmpty() }?.let { values ->
                val value = values[readingCount++ % values.size]
                send(realtimeReading(serial, value))
                history += MSLibre3HistoricalReadingEvent.HistoricalReading(lifeCount, Date(), value, 0)
                if (lifeCount % HISTORIC_INTERVAL == 0) {
                    send(MSLibre3HistoricalReadingEvent(serial, device!!, history.toList()))
                    send(MSLibre3HistoricalReadingEndEvent())
                    history.clear()
                }
            }
        }
        if (lifeCount < WEAR_MINUTES) handler.postDelayed(tick, MINUTE) else endSession()
    }

    private fun realtimeReading(serial: String, value: Double) = MSLibre3RealtimeReadingEvent(
        serial, lifeCount, Date(), value, Trend.STABLE.rawValue, 0.0, 0, true, ReadingStatus.OK.rawValue,
        GlycemicAlarmStatus.NORMAL_GLUCOSE.rawValue, 0, 0.0, 0, 0, 0, 0, value, null, value, 0.0, false, 0, false
    )

    private fun glucoseValues(): List<Double> {
        val setting = PreferenceManager.getDefaultSharedPreferences(TridentMainApplication.getAppContext())
            .getString(GLUCOSE_VALUES_SETTING, null)
        val text = setting ?: System.getProperty(GLUCOSE_VALUES_FILE_PROPERTY)?.let { File(it).readText() } ?: return emptyList()
        return text.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }.map { it.toDouble() }
    }

    /** The sensor reports an error that ends its session (3 failed insertion, 5/6 wear time over, 7/8 replace). */
    fun reportSensorError(errorCode: Int) {
        val serial = serialNumber ?: return
        stop()
        endedSerials += serial
        send(MSLibre3SensorErrorEvent(serial, errorCode))
    }

    /** The sensor's session ends at the end of its wear time. */
    fun endSession() {
        val serial = serialNumber ?: return
        stop()
        endedSerials += serial
        send(MSLibre3SensorErrorEvent(serial, 5))
        send(MSLibre3SessionEndEvent())
    }

    private fun stop() {
        handler.removeCallbacks(tick)
        serialNumber = null
    }

    private fun send(event: MSEvent) {
        callback?.onEvent(event)
    }

    override fun getDeviceHandle(deviceAddress: String?): MSDevice? = if (serialNumber != null) device else null

    override fun deActivateDevice(device: MSDevice?) {
        if (device != null && device == this.device) stop()
    }

    override fun suspend() {
        suspended = true
    }

    override fun resume() {
        suspended = false
    }
}
