/*
 * Builds the ordered list of tutorial steps for a help screen, each a ReadingStep made of a
 * drawable, a title and detail text. Four fixed steps are created with the view model. On the
 * first read of uiModel, flags from LibreAccountManager decide which treatment-decision steps and
 * which vitamin C warning are appended after them. The flags are read only once, so the list
 * reflects their values at that first access.
 */
package com.renlalio.trident.app.ui.help.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.freestylelibre3.app.es.R
import model.ReadingStep

/**
 * Extends AndroidViewModel so that getApplication can resolve string resources without holding an
 * Activity.
 */
class HelpViewModel(application: Application) : AndroidViewModel(application) {

    private val libreAccountManager = LibreAccountManager

    /**
     * The lazy block runs once, on the first read, with no locking, so the first read must come
     * from one thread; two threads reading at once could both run it and insert the steps twice.
     * Laziness also lets the block use glucoseReadingList, which is declared below and is set only
     * after this delegate is created.
     */
    val uiModel: ArrayList<ReadingStep> by lazy(LazyThreadSafetyMode.NONE) {
        when {
            // The when has no else branch. When neither flag is set, nothing is inserted here and
            // the list keeps its four base steps.
            libreAccountManager.isNonActionable() && !libreAccountManager.isSymptomsEnabled() -> {

                // Index 4 equals the size of the base list, so each add at index N in this block
                // acts as an append. An index above the current size would throw
                // IndexOutOfBoundsException, so these inserts must stay in ascending order.
                glucoseReadingList.add(
                    4,
                    ReadingStep(R.drawable.ic_treatment_decisions_graphic_mgd,
                        getApplication<Application>().getString(R.string.treatmentDecisions),
                        getApplication<Application>().getString(R.string.check_bg_tutorial_msg)
                    )
                )

                if (libreAccountManager.isVitaminCEnabled()) {

                    glucoseReadingList.add(
                        5,
                        ReadingStep(
                            0,
                            "",
                            getApplication<Application>().getString(R.string.vitaminCWarning)
                        )
                    )
                }

                // status message is built but not output
                "size after treatment non actionalbe && no sympy " + glucoseReadingList.size.toString()
            }

            libreAccountManager.isSymptomsEnabled() && !libreAccountManager.isNonActionable() -> {

                // Uses the same slot as the first branch, but with the step 5 graphic and the test
                // detail text instead of the check-BG message.
                glucoseReadingList.add(
                    4,
                    ReadingStep(R.drawable.ic_glucose_reading_step_5,
                        getApplication<Application>().getString(R.string.treatmentDecisions),
                        getApplication<Application>().getString(R.string.treatmentDecisionsTest)
                    )
                )

                if (libreAccountManager.isVitaminCEnabled()) {
                    glucoseReadingList.add(
                        5,
                        ReadingStep(
                            0,
                            "",
                            getApplication<Application>().getString(R.string.vitaminCWarning)
                        )
                    )
                }

                "size after treatment symptomsd and NO non actional  " + glucoseReadingList.size.toString()

            }

            // With both flags set, the check-BG step goes at 4 and the test step at 5. The vitamin
            // C warning, when enabled, follows at 6, giving 6 or 7 steps.
            libreAccountManager.isNonActionable() && libreAccountManager.isSymptomsEnabled() -> {

               if (!libreAccountManager.isVitaminCEnabled()) {
                   glucoseReadingList.add(
                       4,
                       ReadingStep(R.drawable.ic_treatment_decisions_graphic_mgd,
                           getApplication<Application>().getString(R.string.treatmentDecisions),
                           getApplication<Application>().getString(R.string.check_bg_tutorial_msg)
                       )
                   )
                   glucoseReadingList.add(
                       5,
                       ReadingStep(R.drawable.ic_glucose_reading_step_5,
                           getApplication<Application>().getString(R.string.treatmentDecisions),
                           getApplication<Application>().getString(R.string.treatmentDecisionsTest)
                       )
                   )
               } else {
                   glucoseReadingList.add(
                       4,
                       ReadingStep(R.drawable.ic_treatment_decisions_graphic_mgd,
                           getApplication<Application>().getString(R.string.treatmentDecisions),
                           getApplication<Application>().getString(R.string.check_bg_tutorial_msg)
                       )
                   )
                   glucoseReadingList.add(
                       5,
                       ReadingStep(R.drawable.ic_glucose_reading_step_5,
                           getApplication<Application>().getString(R.string.treatmentDecisions),
                           getApplication<Application>().getString(R.string.treatmentDecisionsTest)
                       )
                   )

                   glucoseReadingList.add(
                       6,
                       ReadingStep(
                           0,
                           "",
                           getApplication<Application>().getString(R.string.vitaminCWarning)
                       )
                   )

               }

                "size after treatment symptomsd AND non actiona " + glucoseReadingList.size.toString()

            }
        }

        // This is true only when no when branch matched, because each branch inserts at least one
        // step. For example, vitamin C on with both other flags off gives 4 base steps plus the
        // warning at index 4, for a size of 5. When a branch matched, its own vitamin C check has
        // already placed the warning.
        if (libreAccountManager.isVitaminCEnabled() && glucoseReadingList.size == 4) {
            glucoseReadingList.add(
                4,
                ReadingStep(
                    0,
                    "",
                    getApplication<Application>().getString(R.string.vitaminCWarning)
                )
            )

            "size after vit x ONLY " + glucoseReadingList.size.toString()

        }

        "size after " + glucoseReadingList.size.toString()

        // Returns the backing list itself, so any change a caller makes to uiModel also changes
        // glucoseReadingList.
        return@lazy glucoseReadingList

    }


    /**
     * These strings are resolved once, when the view model is constructed, using the resources
     * current at that time. The third and fourth steps share the step_3 drawable.
     */
    private val glucoseReadingList: ArrayList<ReadingStep> = arrayListOf(
        ReadingStep(
            R.drawable.ic_glucose_reading_step_1,
            getApplication<Application>().getString(R.string.continuousReadingsTitle),
            getApplication<Application>().getString(R.string.continuousReadingsDetail)
        ),
        ReadingStep(
            R.drawable.ic_glucose_reading_step_2,
            getApplication<Application>().getString(R.string.myGlucoseExplanationTopText),
            getApplication<Application>().getString(R.string.myGlucoseExplanationResultCallouts)
        ),
        ReadingStep(
            R.drawable.ic_glucose_reading_step_3,
            getApplication<Application>().getString(R.string.backgroundGlucoseColorsTitle),
            getApplication<Application>().getString(R.string.backgroundGlucoseColorsDetail)
        ),
        ReadingStep(
            R.drawable.ic_glucose_reading_step_3,
            getApplication<Application>().getString(R.string.trendExplanationTitle),
            getApplication<Application>().getString(R.string.trendExplanationTopText)
        )

    )
}
