/*
 * One part of a logbook note: food, rapid or long-acting insulin, or exercise. noteType and subType
 * hold the ordinals of the note type and of its food or exercise kind.
 */
package com.renlalio.trident.app.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class NoteElementEntity(
    @PrimaryKey
    var id: Int = 0,
    var noteType: Int = 0,
    var subType: Int = 0,
    /** Carbs in grams, insulin units or exercise minutes, by note type. */
    var noteValue: Double = 0.0,
    /** Carbs in servings; food entered in grams leaves it 0. */
    var servingSize: Double = 0.0
) : RealmObject()
