/*
 * Records a sensor activation as a SensorEvent with value semantics. The primary constructor takes
 * every field, and the secondary one copies them from a SensorEntity plus a timer acceleration.
 * equals, hashCode and toString all cover the same fifteen fields in the same order. Two events
 * built from equal entities with equal acceleration therefore compare equal and hash alike.
 */
package glucose

import com.renlalio.trident.app.entities.SensorEntity
import java.util.Date

/**
 * Only serialNumber, activationDateUTC, wearDuration and warmupDuration are public; the private
 * fields are read only by equals, hashCode and toString.
 */
class DBSensorActivatedEvent(
    val serialNumber: String,
    private var deviceAddress: String,
    private var productType: Int,
    private var localization: Int,
    private var generation: Int,
    private var hwVersion: String,
    private var swVersion: String,
    val activationDateUTC: Date,
    val wearDuration: Int,
    val warmupDuration: Int,
    private var currentLifeCount: Int,
    private var status: Int,
    private var receiverID: Long,
    private var validityTime: Int,
    private var timerAcceleration: Double
) :
    SensorEvent() {
    // The sensor UID is used as the device address; validity time starts at 0.
    constructor(sensorEntity: SensorEntity, timerAcceleration: Double) : this(
        sensorEntity.serialNumber,
        sensorEntity.sensorUID,
        sensorEntity.productType,
        sensorEntity.localization,
        sensorEntity.generation,
        sensorEntity.hwVersion,
        sensorEntity.swVersion,
        sensorEntity.activationDateUTC,
        sensorEntity.wearDuration,
        sensorEntity.warmupDuration,
        sensorEntity.currentLifeCount,
        sensorEntity.status,
        sensorEntity.receiverID,
        0,
        timerAcceleration
    )

    /**
     * Checks every field in constructor order and returns false at the first mismatch; Strings and
     * Date use Kotlin's !=, which calls equals.
     */
    @Override
    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        // The is check smart-casts o, so the other instance's private fields can be read below;
        // the class is final, so a match means the exact same type.
        if (o !is DBSensorActivatedEvent) {
            return false
        }
        if (serialNumber != o.serialNumber) {
            return false
        }
        if (deviceAddress != o.deviceAddress) {
            return false
        }
        if (productType != o.productType) {
            return false
        }
        if (localization != o.localization) {
            return false
        }
        if (generation != o.generation) {
            return false
        }
        if (hwVersion != o.hwVersion) {
            return false
        }
        if (swVersion != o.swVersion) {
            return false
        }
        // Date equality compares millisecond timestamps, so two Date objects for the same instant
        // match.
        if (activationDateUTC != o.activationDateUTC) {
            return false
        }
        if (wearDuration != o.wearDuration) {
            return false
        }
        if (warmupDuration != o.warmupDuration) {
            return false
        }
        if (currentLifeCount != o.currentLifeCount) {
            return false
        }
        if (status != o.status) {
            return false
        }
        if (receiverID != o.receiverID) {
            return false
        }
        if (validityTime != o.validityTime) {
            return false
        }
        // Double.compareTo treats NaN as equal to NaN and orders 0.0 above -0.0, unlike ==, which
        // keeps equals consistent with Double.hashCode.
        return timerAcceleration.compareTo(o.timerAcceleration) == 0
    }

    /**
     * Folds each field's hash into result with multiplier 31, in the same order that equals uses;
     * Int overflow wraps silently. For two fields hashing to 5 and 7, the result is 5 * 31 + 7 =
     * 162.
     */
    @Override
    override fun hashCode(): Int {
        var result: Int = serialNumber.hashCode()
        result = result * 31 + deviceAddress.hashCode()
        result = result * 31 + productType.hashCode()
        result = result * 31 + localization.hashCode()
        result = result * 31 + generation.hashCode()
        result = result * 31 + hwVersion.hashCode()
        result = result * 31 + swVersion.hashCode()
        result = result * 31 + activationDateUTC.hashCode()
        result = result * 31 + wearDuration.hashCode()
        result = result * 31 + warmupDuration.hashCode()
        result = result * 31 + currentLifeCount.hashCode()
        result = result * 31 + status.hashCode()
        // Long.hashCode XORs the high and low 32-bit halves, so a receiverID of 5 contributes 5.
        result = result * 31 + receiverID.hashCode()
        result = result * 31 + validityTime.hashCode()
        result = result * 31 + timerAcceleration.hashCode()
        return result
    }

    @Override
    override fun toString(): String {
        // Lists every field, private ones included, in constructor order; Date.toString renders
        // activationDateUTC in the default time zone.
        return "DBSensorActivatedEvent(serialNumber=" + serialNumber + ", deviceAddress=" + deviceAddress + ", productType=" + productType + ", localization=" + localization + ", generation=" + generation + ", hwVersion=" + hwVersion + ", swVersion=" + swVersion + ", activationDateUTC=" + activationDateUTC + ", wearDuration=" + wearDuration + ", warmupDuration=" + warmupDuration + ", currentLifeCount=" + currentLifeCount + ", status=" + status + ", receiverID=" + receiverID + ", validityTime=" + validityTime + ", timerAcceleration=" + timerAcceleration + ")"
    }
}
