/*
 * Builds navigation directions for the two actions leaving the home screen, to reminder entry and
 * to note entry. Each call returns an argument-free NavDirections bound to a fixed action id.
 */
package com.renlalio.trident.app.ui.home.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

/**
 * The private constructor leaves only the companion factories as the way to get directions.
 */
public class HomeFragmentDirections private constructor() {
  public companion object {
    public fun actionHomeFragmentToAddReminderFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_addReminderFragment)

    public fun actionHomeFragmentToNoteEntryFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_noteEntryFragment)

    public fun actionToEditNote(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_edit_note)
  }
}
