/*
 * Acts as a routing stub for the tutorial app-tour graph: it defines no view, and once attached it
 * reads a destination key from its navigation arguments, turns that key into a navigation action
 * and navigates on at once. Callers such as the vitamin C tutorial pass the companion's keys to
 * NavigationHelper.navigateToTutorialAppTour, so the keys and the branches in onAttach must stay
 * in step. Only the user-manual key gets extra arguments, and the navigation options remove this
 * stub from the back stack.
 */
package com.renlalio.trident.app.ui.tutorials.glucosereadings.view

import android.content.Context
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R

class TutorialAppTourEntryPointFragment : Fragment() {

    /**
     * Each key's value equals its name; a new tour screen needs both a key here and a matching
     * branch in onAttach.
     */
    companion object {
        const val ARG_TUTORIAL_APP_TOUR_GRAPH_DESTINATION = "tutorialAppTourGraphDestination"
        const val WELCOME_TUTORIAL_FRAGMENT = "WELCOME_TUTORIAL_FRAGMENT"
        const val HEADPHONES_AWARE_TUTORIAL_FRAGMENT = "HEADPHONES_AWARE_TUTORIAL_FRAGMENT"
        const val VITAMIN_C_TUTORIAL_FRAGMENT = "VITAMIN_C_TUTORIAL_FRAGMENT"
        const val GLUCOSE_BG_COLOR_TUTORIAL_FRAGMENT = "GLUCOSE_BG_COLOR_TUTORIAL_FRAGMENT"
        const val DO_NOT_DISTURB_FRAGMENT = "DO_NOT_DISTURB_FRAGMENT"
        const val DO_NOT_DISTURB_ENFORCED_FRAGMENT = "DO_NOT_DISTURB_ENFORCED_FRAGMENT"
        const val GLUCOSE_READING_WELCOME_TUTORIAL_FRAGMENT = "GLUCOSE_READING_WELCOME_TUTORIAL_FRAGMENT"
        const val ALARMS_TUTORIAL_FRAGMENT = "ALARMS_TUTORIAL_FRAGMENT"
        const val USER_MANUAL_TUTORIAL_FRAGMENT = "USER_MANUAL_TUTORIAL_FRAGMENT"
        const val TREND_ARROW_TUTORIAL_FRAGMENT = "TREND_ARROW_TUTORIAL_FRAGMENT"
        const val MY_GLUCOSE_TUTORIAL_FRAGMENT = "MY_GLUCOSE_TUTORIAL_FRAGMENT"
        const val PHONE_SETTINGS_TUTORIAL_FRAGMENT = "PHONE_SETTINGS_TUTORIAL_FRAGMENT"
        const val TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT = "TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT"
        const val TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT = "TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT"
        const val GLUCOSE_ALARMS_TUTORIAL_FRAGMENT = "GLUCOSE_ALARMS_TUTORIAL_FRAGMENT"
    }

    /**
     * Read lazily from this fragment's arguments the first time it is used; onAttach reads it
     * twice, once for the action and once for the bundle.
     */
    private val args: TutorialAppTourEntryPointFragmentArgs by navArgs()

    /**
     * Routing runs right after super.onAttach, so getString below already has a context and the
     * target is chosen before any view stage.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Matching is exact string equality, e.g. "TREND_ARROW_TUTORIAL_FRAGMENT" selects the
        // trend-arrow action, while "trend_arrow" or any unlisted key falls through to the welcome
        // action.
        val destination = when (args.tutorialAppTourGraphDestination) {
            WELCOME_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_WelcomeTutorialFragment
            }
            VITAMIN_C_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_VitaminCTutorialFragment
            }
            GLUCOSE_BG_COLOR_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_GlucoseBGColorTutorialFragment
            }
            DO_NOT_DISTURB_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_DoNotDisturbFragment
            }
            DO_NOT_DISTURB_ENFORCED_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_DoNotDisturbEnforcedFragment
            }
            GLUCOSE_READING_WELCOME_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_GlucoseReadingWelcomeTutorialFragment
            }
            ALARMS_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_AlarmsTutorialFragment
            }
            USER_MANUAL_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_UserManualTutorialFragment
            }
            TREND_ARROW_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_TrendArrowTutorialFragment
            }
            MY_GLUCOSE_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_MyGlucoseTutorialFragment
            }
            PHONE_SETTINGS_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_PhoneSettingsTutorialFragment
            }
            TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_TreatmentDecisionsNonActionableTutorialFragment
            }
            TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_TreatmentDecisionsSymptomsDoNotMatchTutorialFragment
            }
            GLUCOSE_ALARMS_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_GlucoseAlarmsTutorialFragment
            }
            HEADPHONES_AWARE_TUTORIAL_FRAGMENT -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_HeadPhonesAwareTutorialFragment
            }
            else -> {
                R.id.action_TutorialAppTourEntryPointFragment_to_WelcomeTutorialFragment
            }
        }

        // Popping up to this entry point with inclusive set to true drops the stub from the back
        // stack as the target is pushed, so Back from the target skips past it and does not rerun
        // this routing.
        val navOptions: NavOptions = NavOptions.Builder()
            .setPopUpTo(R.id.tutorialAppTourEntryPointFragment, true)
            .build()

        // Only the user-manual target gets arguments, an action-guide type of "safety_information"
        // and a localized title; every other key passes a null bundle.
        val bundle = when (args.tutorialAppTourGraphDestination) {
            USER_MANUAL_TUTORIAL_FRAGMENT -> {
                bundleOf(
                    "ACTION_GUIDE_TYPE" to "safety_information",
                    "TITLE" to getString(R.string.safetyInformation)
                )
            }
            else -> {
                null
            }
        }

        findNavController().navigateTo(destination, bundle, navOptions)
    }
}
