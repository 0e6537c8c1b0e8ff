/*
 * Holds one glucose reading as read-only properties and extends DatabaseEvent. At construction it
 * formats every value into a multi-line, tab-indented debug text.
 */
package glucose

import app.glucose.GlycemicAlarmStatus
import app.glucose2.Trend
import java.util.Date

open class GlucoseReading(
    val sensorSerialNumber: String,
    val currentGlucose: Double,
    val projectedGlucose: Double,
    val resultRange: Int,
    val userResultRange: Int,
    val readingTimeUTC: Date,
    val lifeCount: Int,
    val dqFlag: Int,
    val trend: Trend,
    val actionable: Boolean,
    val glycemicAlarm: GlycemicAlarmStatus,
    val alarmPresentFlag: Int,
    val alarmRemoveFlag: Int,
    val alarmEpisodeFlag: Int
) : DatabaseEvent() {
    val debugDescription: String

    init {
        // javaClass is the runtime class, so a subclass instance reports its own name, such as
        // DBRealtimeReadingEvent, rather than GlucoseReading.
        val simpleName: String = this.javaClass.simpleName
        val type: String = this.javaClass.simpleName
        // Built once in init, so the text shows the values passed to the constructor; Date and
        // Trend appear through their own toString.
        this.debugDescription =
            "\n \t Name: " + simpleName + "\n \t Type: " + type + "\n \t Current Glucose Reading: " + currentGlucose + "\n \t Projected Glucose: " + projectedGlucose + "\n \t Result Range: " + resultRange + "\n \t User Result Range: " + userResultRange + "\n \t Reading Time (UTC): " + readingTimeUTC + "\n \t Trend: " + trend + "\n \t Life Count: " + lifeCount + "\n \t Trend: " + trend + "\n \t Actionable: " + actionable + "\n \t DQ Flag: " + dqFlag + "\n \t Glycemic Alarm: " + glycemicAlarm + "\n \t Alarm Present Flag: " + alarmPresentFlag + "\n \t Alarm Remove Flag: " + alarmRemoveFlag + "\n \t Alarm Episode Flag: " + alarmEpisodeFlag
    }
}
