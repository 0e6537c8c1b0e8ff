/*
 * Holds one alarm's settings as a mutable model with nullable fields, built from an
 * AlarmConfigEntity by from and turned back into one by toAlarmConfigEntity.
 */
package com.renlalio.trident.app.core.appConfig

import androidx.annotation.Keep
import com.renlalio.trident.app.entities.AlarmConfigEntity

@Keep
data class AlarmConfig(
    var id: Int,
    var alarmType: Int,
    var enabled: Boolean?,
    var threshold: Double?,
    var soundType: Int?,
    var soundSetting: String?,
    var tolerance: Double?,
    var f_high: Double?,
    var overrideDND: Boolean?
) {
    companion object {
        /**
         * Copies every entity field across by position, in the same order as the constructor
         * parameters.
         */
        fun from(alarmConfigEntity: AlarmConfigEntity): AlarmConfig {
            return AlarmConfig(
                alarmConfigEntity.id,
                alarmConfigEntity.alarmType,
                alarmConfigEntity.enabled,
                alarmConfigEntity.threshold,
                alarmConfigEntity.soundType,
                alarmConfigEntity.soundSetting,
                alarmConfigEntity.tolerance,
                alarmConfigEntity.f_high,
                alarmConfigEntity.overrideDND
            )
        }
    }

    /**
     * Each nullable field is asserted with !!, so a config with any null setting throws
     * NullPointerException here instead of producing an entity.
     */
    fun toAlarmConfigEntity(): AlarmConfigEntity {
        return AlarmConfigEntity(
            id,
            alarmType,
            enabled!!,
            threshold!!,
            soundType!!,
            soundSetting!!,
            tolerance!!,
            f_high!!,
            overrideDND!!,
        )
    }
}
