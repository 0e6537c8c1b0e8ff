package com.renlalio.trident.app.ui.libreview.data

import android.content.Context
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import java.util.Locale

/** The countries a place of birth can be picked from. */
object CountryRepository {
    /** Every ISO country: its name in the phone's language as key, its code as id, sorted by name. */
    fun getCountries(context: Context): ArrayList<KeyCode> =
        Locale.getISOCountries()
            .map { KeyCode(id = it, key = AppCountryResolver.resolveCountryName(context, it)) }
            .sortedBy { it.key }
            .toCollection(ArrayList())
}
