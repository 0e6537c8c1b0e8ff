/*
 * One recorded change of a glucose or signal loss alarm: which alarm, at what life count and time,
 * and the state it was left in (presented, in an episode, cleared, dismissed by the user or
 * automatically). Each record is queued for upload under its id.
 */
package com.renlalio.trident.app.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class AlarmDetailEntity(
    @PrimaryKey
    var id: Int = 0,
    var lifeCount: Int = 0,
    var recordNumber: Long = 0,
    var timestampUTC: Date = Date(0),
    /** Raw value of the database AlarmType. */
    var alarmType: Int = 0,
    var isCleared: Boolean = false,
    var isDismissed: Boolean = false,
    var isInEpisode: Boolean = false,
    var isPresented: Boolean = false,
    var isUserCleared: Boolean = false,
    var isUserDismissed: Boolean = false,
    var isAutoDismissed: Boolean = false,
    var alarmLevel: Int = 0,
    /** The alarm remove flag of the reading the record was made from. */
    var clearFlag: Int = 0,
    /** The alarm episode flag of the reading the record was made from. */
    var episodeFlag: Int = 0
) : RealmObject() {

    /** Glucose value in mg/dL, truncated, that the record was made with; 0 when none. */
    var reading: Int = 0
}
