/*
 * Holds one sensor glucose reading and exposes its values through getter methods; the one setter
 * replaces the UTC timestamp. The init block copies the constructor arguments into private fields
 * and derives several values from the zoned timestamp: a zone, a local Date shifted by the offset
 * difference between the reading's zone and the device's default zone, and a UTC Date whose
 * formula depends on applyTimeZoneOffset. It also derives display and integer glucose values, and
 * extended flags are decoded bit by bit on request.
 */
package app.glucose

import app.glucose2.GlucoseFormat
import app.glucose2.Trend
import java.time.ZonedDateTime
import java.util.Date
import java.util.TimeZone

open class SensorReading(recordNumber: Long, sensorSerialNumber: String, zonedTimestamp: ZonedDateTime,
                         glucoseValue: Double, isRealTime: Boolean, trend: Trend, actionable: Boolean, lifeCount: Int,
                         alarmPresentFlag: Int, alarmRemoveFlag: Int, alarmEpisodeFlag: Int, glycemicAlarmStatus:
                         GlycemicAlarmStatus, uncappedGlucose: Double, historicGlucose: Double, isViewed: Boolean,
                         extendedUDOflag: Int, readingRange: RangeStatus,
                         applyTimeZoneOffset: Boolean, userReadingRange: RangeStatus) {

    /**
     * Tests one bit of the extended flag word by shifting right by the flag's rawValue and
     * checking the lowest bit. For a word of 5 (binary 101), rawValue 2 gives 5 shr 2 = 1, so the
     * result is enable. rawValue 1 gives 2 and 1 = 0, so the result is disable.
     */
    fun getExtendedUdoState(extendedUDOFlag: ExtendedUdoFlag): ExtendedUdoState {
        return if (((mExtendedUDOFlag shr extendedUDOFlag.rawValue) and 1) == 1) ExtendedUdoState.enable
        else ExtendedUdoState.disable
    }

    /**
     * Whether a reading lies inside, below or above a range, coded 0 to 2; fromRawValue returns
     * null for any other code.
     */
    enum class RangeStatus(val rawValue: Int) {
        inRange(0),
        belowRange(1),
        aboveRange(2);

        companion object {
            fun fromRawValue(raw: Int): RangeStatus? = RangeStatus.values().find { it.rawValue == raw }
        }
    }

    private var mSensorSerialNumber: String = ""
    private var mZonedTimestamp: ZonedDateTime = ZonedDateTime.now()
    private var mTimestampUTC: Date? = Date(mZonedTimestamp.toEpochSecond())
    private var mTimestampLocal: Date? = Date(mZonedTimestamp.toEpochSecond())
    private var mTimeZone: TimeZone = TimeZone.getTimeZone(mZonedTimestamp.zone)
    private var mOriginalDstOffset = 0
    private var mCurrentDstOffset = 0
    private var mTrendArrow: Trend = Trend.NOT_DETERMINED
    private var mGlycemicAlarmStatus: GlycemicAlarmStatus? = GlycemicAlarmStatus.ALARM_NOT_DETERMINED
    private var mActionable: Boolean? = false
    private var mReadingRange: RangeStatus = RangeStatus.inRange
    private var mUserReadingRange: RangeStatus = RangeStatus.inRange
    private var mRecordNumber: Long = 0
    private var mRawGlucoseValue = 0.0
    private var mRealTime = false
    private var mLifeCount = 0
    private var mUncappedGlucose = 0.0
    private var mHistoricGlucose: Double = 0.0
    private var mAlarmPresentFlag = 0
    private var mAlarmRemoveFlag = 0
    private var mAlarmEpisodeFlag = 0
    private var mConvertedGlucoseValue = 0.0
    private var mGlucoseValueMgdL = 0
    /**
     * Has no initializer, so init must assign it; init sets it to false and sets the next field to
     * 0.
     */
    private var mFromSelectedSensor: Boolean
    private var mMillisecondsTimeChangeSincePrevious: Long
    private var mViewed: Boolean = false
    private var mExtendedUDOFlag = 0

    init{
        mRecordNumber = recordNumber;
        mSensorSerialNumber = sensorSerialNumber;
        mZonedTimestamp = zonedTimestamp;
        mTimeZone = TimeZone.getTimeZone(mZonedTimestamp.zone)
        // DST savings of the reading's own zone at the reading instant, or 0 when that instant
        // falls outside daylight time; the next step does the same for the device's default zone.
        mOriginalDstOffset = if (mTimeZone.inDaylightTime(Date(mZonedTimestamp.toInstant().toEpochMilli())))
            mTimeZone.dstSavings else 0
        mCurrentDstOffset = if (TimeZone.getDefault().inDaylightTime(Date(mZonedTimestamp.toInstant().toEpochMilli())))
            TimeZone.getDefault().dstSavings else 0
        // Shifts the instant by the reading zone's total offset minus the device zone's total
        // offset. For a reading zone at UTC+2 and a device at UTC+0, neither in DST, the instant
        // moves forward by 7,200,000 ms.
        mTimestampLocal = Date(mZonedTimestamp.toInstant().toEpochMilli() + (
                mTimeZone.rawOffset + mOriginalDstOffset -
                        TimeZone.getDefault().rawOffset - mCurrentDstOffset))
        // With the flag set, the instant gets the reading zone's raw offset minus twice the
        // device's raw offset, minus the device's DST. A UTC+2 reading on a UTC+1 device without
        // DST nets 7,200,000 − 7,200,000 = 0. Without the flag, only the device offset and DST are
        // subtracted, which moves the same reading back 3,600,000 ms.
        if (applyTimeZoneOffset) {
            mTimestampUTC = Date(mZonedTimestamp.toInstant().toEpochMilli() + (
                    (mTimeZone.rawOffset - (TimeZone.getDefault().rawOffset * 2)) - mCurrentDstOffset))
        }
        else{
            mTimestampUTC = Date(mZonedTimestamp.toInstant().toEpochMilli() -
                    TimeZone.getDefault().rawOffset - mCurrentDstOffset)
        }
        mRawGlucoseValue = glucoseValue;
        mTrendArrow = trend;
        mActionable = actionable;
        mRealTime = isRealTime;
        mLifeCount = lifeCount;
        mAlarmPresentFlag = alarmPresentFlag
        mAlarmRemoveFlag = alarmRemoveFlag
        mAlarmEpisodeFlag = alarmEpisodeFlag
        mGlycemicAlarmStatus = glycemicAlarmStatus
        mUncappedGlucose = uncappedGlucose
        mHistoricGlucose = historicGlucose
        val glucoseFormat = GlucoseFormat()
        mConvertedGlucoseValue =
            glucoseFormat.toDisplayValue(glucoseValue)
        // Truncates toward zero, so 123.9 becomes 123; the display value above is whatever
        // GlucoseFormat.toDisplayValue returns for the same raw input.
        mGlucoseValueMgdL = glucoseValue.toInt()
        mFromSelectedSensor = false
        mMillisecondsTimeChangeSincePrevious = 0
        mViewed = isViewed
        mExtendedUDOFlag = extendedUDOflag
        mReadingRange = readingRange
        mUserReadingRange = userReadingRange
    }

    fun getViewed(): Boolean { return mViewed }
    fun getRecordNumber(): Long { return mRecordNumber }
    fun getTrendArrow(): Trend? { return mTrendArrow }
    fun getZonedTimestamp(): ZonedDateTime { return mZonedTimestamp }
    fun getTimestampUTC(): Date? { return mTimestampUTC }
    /**
     * Replaces the UTC timestamp computed in init; the local timestamp and the zone are not
     * recomputed.
     */
    fun setTimestampUTC(newDate: Date) { mTimestampUTC = newDate }
    fun getTimestampLocal(): Date? { return mTimestampLocal }
    fun getTimeZone(): TimeZone? { return mTimeZone }
    fun getLifeCount(): Int { return mLifeCount }
    fun getReadingRange(): RangeStatus? { return mReadingRange }
    fun getUserReadingRange(): RangeStatus { return mUserReadingRange }
    fun getHistoricGlucose(): Double { return mHistoricGlucose }
    fun getConvertedGlucoseValue(): Double { return mConvertedGlucoseValue }
    fun getGlucoseValueMgdL(): Int { return mGlucoseValueMgdL }
    fun getSensorSerialNumber(): String? { return mSensorSerialNumber }
    fun getGlycemicAlarmStatus(): GlycemicAlarmStatus? { return mGlycemicAlarmStatus }
    fun getRealTime(): Boolean { return mRealTime }
    fun getActionable(): Boolean? { return mActionable }
}
