/*
 * One user reminder: either a timer that fires intervalMillis after it was started, or an alarm
 * reminder that fires at a time of day, once or on chosen weekdays. repeatType is a bit set: bits
 * 0 to 6 are the weekdays from Sunday to Saturday and bit 7 turns repeating on, the slots
 * ReminderManager names. Passed between screens as a Serializable argument.
 */
package com.renlalio.trident.app.entities.reminders

import com.renlalio.trident.app.database.ext.RealmAnnotation
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import reminders.ReminderGlucoseType
import java.io.Serializable
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

/**
 * A null id marks a reminder that has not been stored yet.
 */
@RealmAnnotation
open class ReminderEntity(
    @PrimaryKey
    var id: Long? = null,
    /** Value of the reminder type: timer or alarm reminder. */
    var reminderType: Int = 0,
    var enabled: Boolean = false,
    var reminderCode: Int = 0,
    var repeatType: Int = 0,
    var description: String = "",
    var intervalMillis: Int = 0,
    /** Value of the ReminderGlucoseType of a timer. */
    var intervalType: Int = 0,
    /** When the reminder was created or last switched on. */
    var createdTime: Date = Date(0),
    var alarmFiringTime: Date = Date(0),
    /** Time zone id the firing time was set in. */
    var timeZone: String = TimeZone.getDefault().id
) : RealmObject(), Serializable {

    /** The kind of timer, from intervalType; null when no kind has that value. */
    val timerType: ReminderGlucoseType?
        get() = ReminderGlucoseType.values().firstOrNull { it.value == intervalType }

    var repeatingDayEnabled: Boolean
        get() = isBitSet(REPEAT_ENABLED_BIT)
        set(value) = setBit(REPEAT_ENABLED_BIT, value)

    val repeatSunday: Boolean get() = isBitSet(0)
    val repeatMonday: Boolean get() = isBitSet(1)
    val repeatTuesday: Boolean get() = isBitSet(2)
    val repeatWednesday: Boolean get() = isBitSet(3)
    val repeatThursday: Boolean get() = isBitSet(4)
    val repeatFriday: Boolean get() = isBitSet(5)
    val repeatSaturday: Boolean get() = isBitSet(6)

    /** index runs from Sunday = 0 to Saturday = 6. */
    fun setRepeatDayForIndex(index: Int, repeat: Boolean) {
        require(index in 0 until DAYS_IN_WEEK) { "Day index $index is not 0 to 6" }
        setBit(index, repeat)
    }

    fun hasRepeatingDay(): Boolean = repeatType and ALL_DAYS != 0

    fun allDaysRepeating(): Boolean = repeatType and ALL_DAYS == ALL_DAYS

    /**
     * The firing time moved into the device's time zone with its wall-clock time kept, so a
     * reminder set for 08:00 in its own zone reads 08:00 here.
     */
    val zonedFiringTime: Date
        get() {
            val wallClock = alarmFiringTime.toInstant().atZone(zone()).toLocalDateTime()
            return Date.from(wallClock.atZone(ZoneId.systemDefault()).toInstant())
        }

    /**
     * When the reminder fires next. A timer fires intervalMillis after createdTime. An alarm
     * reminder that repeats fires at its time of day on the first chosen weekday from now on; one
     * that does not repeat fires at zonedFiringTime, which may have passed.
     */
    val expiryTime: Date
        get() {
            if (intervalMillis > 0) return Date(createdTime.time + intervalMillis)
            if (!repeatingDayEnabled || !hasRepeatingDay()) return zonedFiringTime
            val zone = ZoneId.systemDefault()
            val timeOfDay = zonedFiringTime.toInstant().atZone(zone).toLocalTime()
            val now = Date()
            val today = LocalDate.now(zone)
            for (offset in 0..DAYS_IN_WEEK) {
                val day = today.plusDays(offset.toLong())
                val firing = Date.from(day.atTime(timeOfDay).atZone(zone).toInstant())
                // java.time numbers Monday 1 to Sunday 7; modulo 7 gives the Sunday = 0 slots.
                if (firing.after(now) && isBitSet(day.dayOfWeek.value % DAYS_IN_WEEK)) return firing
            }
            return alarmFiringTime
        }

    private fun zone(): ZoneId = TimeZone.getTimeZone(timeZone).toZoneId()

    private fun isBitSet(bit: Int): Boolean = repeatType and (1 shl bit) != 0

    private fun setBit(bit: Int, value: Boolean) {
        repeatType = if (value) repeatType or (1 shl bit) else repeatType and (1 shl bit).inv()
    }

    companion object {
        private const val serialVersionUID = 1L
        private const val DAYS_IN_WEEK = 7
        private const val REPEAT_ENABLED_BIT = 7
        private const val ALL_DAYS = (1 shl DAYS_IN_WEEK) - 1
    }
}
