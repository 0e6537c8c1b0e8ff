/*
 * Builds the gender choices shown to the user in the fixed order male, female, other. Each choice
 * pairs a localized label with its Gender id. A new list is created on every call, so callers may
 * change it without affecting later calls.
 */
package com.renlalio.trident.app.ui.libreview.data

import android.content.Context
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver.Gender
import com.freestylelibre3.app.es.R

object GenderOptionProvider {
    fun buildGenderOptions(context: Context): ArrayList<KeyCode> {
        val genderOptions = arrayListOf<KeyCode>()

        genderOptions.add(
            KeyCode(
                key = context.resources.getString(R.string.male),
                id = Gender.MALE.id
            )
        )

        genderOptions.add(
            KeyCode(
                key = context.resources.getString(R.string.female),
                id = Gender.FEMALE.id
            )
        )

        genderOptions.add(
            KeyCode(
                key = context.resources.getString(R.string.other),
                id = Gender.OTHER.id
            )
        )

        return genderOptions
    }
}
