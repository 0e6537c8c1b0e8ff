/*
 * Android bound service that owns the mobile-services device adaptor. On creation it gives the
 * adaptor a callback that forwards adaptor events to the app event bus, and it then publishes the
 * adaptor through Bootstrapper. Clients bind, receive a LocalBinder and call the service's public
 * methods directly. checkPatchBootstrap, for example, resumes the alarm monitor and announces the
 * active sensor again when the monitor is stopped. Foreground start and stop, wake lock creation,
 * virtual device start, and the callback's error, log and terminate handlers are declared external
 * and have no Kotlin body. Calls share the lazy adaptor and wake lock, the cached binder and
 * callback, and the public bootstrapResult.
 */
package com.renlalio.trident.app.services.mobileService

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.alarms.AlarmManager
import com.renlalio.trident.app.frameworks.mobileservices.DeviceServiceAdaptor
import com.renlalio.trident.app.frameworks.mobileservices.MSDevice
import com.renlalio.trident.app.frameworks.mobileservices.MSEvent
import com.renlalio.trident.app.frameworks.mobileservices.MSLogType
import com.renlalio.trident.app.frameworks.mobileservices.ServiceAdaptor
import com.renlalio.trident.app.frameworks.mobileservices.iServiceAdaptorCallback
import com.renlalio.trident.app.frameworks.mobileservices.libre3.MSLibre3ActivationResponse
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceActivatedEvent
import com.renlalio.trident.app.startup.Bootstrapper
import java.util.Base64
import java.util.Date

class MobileManagerService : Service() {
    companion object {
        private var LIBRE3_SERVICE_WAKE_LOCK: String? = null
        private var TAG: String? = null
        /**
         * Public and mutable. It starts as null; startPatchBootstrap sets it to the number of
         * sensors taken up again (0 or 1) and that sensor's device type (0 without one).
         */
        var bootstrapResult: Pair<Int, Int>? = null

        @JvmStatic
        private external fun `$llbaejwufq$COI`()

        @JvmStatic
        private external fun `$llbaejwufq$B2cb8a605`(): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E2cb8a605`(owner: Any?, state: Any?)
    }

    /**
     * This class keeps no Kotlin-side state. Events go out on the app's event bus.
     */
    private class ServiceAdaptorCallbackImpl : iServiceAdaptorCallback {
        /**
         * Forwards every adaptor event unchanged. startPatchBootstrap also calls it directly to
         * put a replayed activation event on the bus.
         */
        override fun onEvent(event: MSEvent) {
            Bootstrapper.eventBus.sendEvent(event)
        }

        /**
         * Only onEvent has a Kotlin body; the error, log and terminate handlers are external.
         */
        external override fun onError(device: MSDevice, code: Int)

        external override fun onLog(type: MSLogType, date: Date, tag: String, message: String)

        external override fun onTerminate(device: MSDevice)
    }

    /**
     * A (Throwable) -> Unit handler that holds the service instance; its invoke is external.
     */
    private class OnCreateErrorHandler(private val service: MobileManagerService) : (Throwable) -> Unit {
        companion object {
            @JvmStatic
            private external fun `$llbaejwufq$Bb82fb842`(service: MobileManagerService): Array<Any?>

            @JvmStatic
            private external fun `$llbaejwufq$Eb82fb842`(owner: Any?, state: Any?)
        }

        external override fun invoke(error: Throwable)
    }

    /**
     * Supplies the lazy serviceAdapter by returning ServiceAdaptor.getInstance(). Of the function
     * objects here, it is the only one whose invoke has a Kotlin body.
     */
    private object ServiceAdapterInit : () -> ServiceAdaptor {
        @JvmStatic
        private external fun `$llbaejwufq$COI`()

        @JvmStatic
        private external fun `$llbaejwufq$B03f503eb`(): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E03f503eb`(owner: Any?, state: Any?)

        override fun invoke() : ServiceAdaptor = ServiceAdaptor.getInstance()
    }

    private object OnCreateInit : () -> Any? {
        @JvmStatic
        private external fun `$llbaejwufq$COI`()

        @JvmStatic
        private external fun `$llbaejwufq$B2a8bed4b`(): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E2a8bed4b`(owner: Any?, state: Any?)

        external override fun invoke() : Any?
    }

    /**
     * Receives the service instance. Its external invoke produces the object behind the lazy
     * wakeLock property.
     */
    private class WakeLockInit(private val service: MobileManagerService) : () -> PowerManager.WakeLock {
        companion object {
            @JvmStatic
            private external fun `$llbaejwufq$Be69ee276`(service: MobileManagerService) : Array<Any?>

            @JvmStatic
            private external fun `$llbaejwufq$Ee69ee276`(owner: Any?, state: Any?)
        }

        external override fun invoke() : PowerManager.WakeLock
    }

    private object CheckPatchBootstrapInit : () -> Any? {
        @JvmStatic
        private external fun `$llbaejwufq$COI`()

        @JvmStatic
        private external fun `$llbaejwufq$B50c4cfdc`(): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E50c4cfdc`(owner: Any?, state: Any?)

        external override fun invoke() : Any?
    }

    private object StartPatchBootstrapInit : () -> Any? {
        @JvmStatic
        private external fun `$llbaejwufq$COI`()

        @JvmStatic
        private external fun `$llbaejwufq$B8e4c7e36`(): Array<Any?>

        @JvmStatic
        private external fun `$llbaejwufq$E8e4c7e36`(owner: Any?, state: Any?)

        external override fun invoke() : Any?
    }

    /**
     * Created on the first onBind and reused afterwards, so every client receives the same
     * LocalBinder.
     */
    private var binder : LocalBinder? = null
    /**
     * First touched in onCreate through startServiceAdapter. Kotlin's default synchronized lazy
     * creates only one instance, even if several threads reach it at once.
     */
    private val serviceAdapter: ServiceAdaptor by lazy { ServiceAdapterInit.invoke() }
    /**
     * Set in startServiceAdapter. startPatchBootstrap reaches it through ?., so no event is sent
     * while it is still null.
     */
    private var serviceAdaptorCallback: iServiceAdaptorCallback? = null
    /**
     * Built by WakeLockInit on first access and reused after that.
     */
    private val wakeLock: PowerManager.WakeLock by lazy { WakeLockInit(this).invoke() }

    /**
     * Returns the outer service so that clients in the same process can call its methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MobileManagerService = this@MobileManagerService
    }

    private external fun startForegroundService()

    private external fun stopForegroundService()

    /** Hands the adaptor its callback and makes it the app's adaptor. */
    private fun startServiceAdapter() {
        val callback = ServiceAdaptorCallbackImpl().also { serviceAdaptorCallback = it }
        (serviceAdapter as DeviceServiceAdaptor).init(callback)
        Bootstrapper.serviceAdaptor = serviceAdapter
    }

    /**
     * External; returns the device handle together with its activation response.
     */
    external fun startVirtualDevice(deviceId: String): Pair<MSDevice, MSLibre3ActivationResponse>

    external fun startVirtualDeviceWithTimeAcceleration(deviceId: String, timeAcceleration: Double): Pair<MSDevice, MSLibre3ActivationResponse>

    /**
     * The first bind creates the binder, and every later bind returns the cached one.
     */
    override fun onBind(intent: Intent?): IBinder? = binder ?: LocalBinder().also { binder = it }

    override fun onCreate() {
        super.onCreate()
        // Android calls onCreate before serving any bind, so the adaptor and callback are ready
        // when a client gets the service.
        startServiceAdapter()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The new instance
     * runs onCreate again and sets up the adaptor callback again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Starts the sensor stack again while the alarm monitor is stopped: after an upgrade, or once
     * the unit of measure is chosen (the tour stops the monitor while it resets the engine).
     */
    fun checkPatchBootstrap() {
        // Does nothing while the monitor is running, so repeated calls have no effect until the
        // monitor stops.
        if (!AlarmManager.getInstance().isMonitorRunning()) startPatchBootstrap()
    }

    /**
     * Runs the alarm monitor again and replays the activation of the sensor in use, when the
     * adaptor still runs it, as an event marked bootstrapped, so the database listener and AppCore
     * take that sensor up again.
     */
    private fun startPatchBootstrap() {
        AlarmManager.getInstance().subscribeEvents()
        AlarmManager.getInstance().resume()
        val sensor = SensorEntityManager.getActiveSensor()
        // The handle is looked up by sensorUID. device is null when there is no active sensor or
        // the adaptor returns no handle for it.
        val device = sensor?.let { serviceAdapter.getDeviceHandle(it.sensorUID) }
        if (sensor != null && device != null) {
            // Every field comes from the stored sensor except typeId, which comes from the live
            // handle. blePIN is stored as Base64 and decoded to bytes here; Java's decoder throws
            // IllegalArgumentException on invalid Base64. The final two arguments are 1.0 and
            // true.
            serviceAdaptorCallback?.onEvent(MSLibre3DeviceActivatedEvent(sensor.serialNumber, sensor.sensorUID,
                device.typeId, sensor.productType, sensor.localization, sensor.generation, sensor.fwVersion,
                sensor.activationDateUTC, Base64.getDecoder().decode(sensor.blePIN), sensor.warmupDuration,
                sensor.wearDuration, sensor.receiverID.toInt(), sensor.securityVersion, sensor.status, 1.0, true))
        }
        // For example, an active sensor whose handle has typeId 4 gives (1, 4), while no sensor or
        // no handle gives (0, 0). The result is set even when no event was sent.
        bootstrapResult = Pair(if (device != null) 1 else 0, device?.typeId ?: 0)
    }
}
