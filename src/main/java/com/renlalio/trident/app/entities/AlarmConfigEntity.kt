/*
 * The stored settings of one alarm type: whether it is on, its threshold, its sound, and whether it
 * may sound through Do Not Disturb. A value not set yet is null.
 */
package com.renlalio.trident.app.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AlarmConfigEntity(
    @PrimaryKey
    var id: Int = 0,
    var alarmType: Int = 0,
    var enabled: Boolean? = null,
    /** Threshold in mg/dL. */
    var threshold: Double? = null,
    var soundType: Int? = null,
    var soundSetting: String? = null,
    var tolerance: Double? = null,
    var f_high: Double? = null,
    var overrideDND: Boolean? = null
) : RealmObject()
