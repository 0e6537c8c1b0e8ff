package com.renlalio.trident.app.ui.settings.data

import app.units2.CarbUnit

/** The user's units for carbohydrates: how they are counted and how big one serving is. */
interface UnitSettings {
    /** Grams in one serving, or null when the user has not set it. */
    val servingSize: Float?
    var carbUnit: CarbUnit
}
