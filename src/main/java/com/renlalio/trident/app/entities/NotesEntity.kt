/*
 * One logbook note: when it was entered and in which time zone, an optional comment, its food,
 * insulin and exercise elements and, when made from a reading, that glucose reading. Times are
 * epoch milliseconds. Notes are never removed by the user, only marked deleted.
 */
package com.renlalio.trident.app.entities

import app.units2.CarbUnit
import com.renlalio.trident.app.util.TimeAware
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import notes.NoteType
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.TimeZone

open class NotesEntity(
    @PrimaryKey
    var id: Int = 0,
    var timestampUTC: Long = 0,
    var timestampLocal: Long = 0,
    /** Time zone id the note was entered in. */
    var timeZone: String = TimeZone.getDefault().id,
    var comment: String = ""
) : RealmObject(), TimeAware {

    var glucoseReading: GlucoseReadingEntity? = null
    var noteElements: RealmList<NoteElementEntity> = RealmList()
    var isDeleted: Boolean = false
    var foodGramsCarbs: Double = 0.0
    var foodServingSize: Double = 0.0
    var foodTag: Int = 0
    var fastInsulinTag: Int = 0
    var fastInsulinDose: Double = 0.0
    var slowInsulinTag: Int = 0
    var slowInsulinDose: Double = 0.0
    var exerciseTag: Int = 0
    var exerciseDurationInMinutes: Int = 0

    /** True for a note made from a reading that started an alarm episode rather than entered by the user. */
    var isAlarmNotesEntity: Boolean = false

    /**
     * An alarm note for a reading that started an episode: it carries the reading, its time and
     * its time zone, and no elements or comment.
     */
    constructor(reading: GlucoseReadingEntity) : this(
        timestampUTC = reading.timestampUTC.time,
        timestampLocal = reading.timestampUTC.time,
        timeZone = reading.timeZone
    ) {
        glucoseReading = reading
        isAlarmNotesEntity = true
    }

    /** The note's instant in its own time zone; an unknown zone id reads as GMT. */
    override val entryDateTime: DateTime
        get() = DateTime(timestampUTC, DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone)))

    fun hasComment(): Boolean = comment.isNotBlank()

    fun hasComments(): Boolean = hasComment()

    fun hasFood(): Boolean = foodElement() != null

    /**
     * The unit the food amount was entered in: servings when it sits in servingSize, grams when
     * it sits in noteValue, NONE when the food element holds no amount, null without food.
     */
    val foodsCarbUnit: CarbUnit?
        get() {
            val food = foodElement() ?: return null
            return when {
                food.servingSize != 0.0 -> CarbUnit.SERVINGS
                food.noteValue != 0.0 -> CarbUnit.GRAMS
                else -> CarbUnit.NONE
            }
        }

    private fun foodElement(): NoteElementEntity? =
        noteElements.firstOrNull { it.noteType == NoteType.FOOD.ordinal }
}
