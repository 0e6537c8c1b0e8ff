/*
 * Sets of alarm thresholds an alarm configuration is pinned to. Only the user's own (custom) set
 * exists; its key for an alarm names the set and the alarm, e.g. "custom.lowGlucose".
 */
package settings

import app.glucose2.AlarmType

enum class AlarmProfile(val typeId: Int) {
    custom(0);

    fun keyFor(alarmType: AlarmType): String = "$name.${alarmType.name}"
}
