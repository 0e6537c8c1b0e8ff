/*
 * Builds two fixed, ordered lists of sensor-application tutorial steps and exposes each to the UI
 * as a property. One list has six steps and the other has ten, for the two-piece applicator. Each
 * step pairs a drawable, an ImageAlignment, a title and a body string resource, and a subtext that
 * is already a resolved string. Both lists are filled when the view model is constructed from the
 * Application's resources, so no call is needed before reading them.
 */
package com.renlalio.trident.app.ui.tutorials.applysensor.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renlalio.trident.app.util.ImageAlignment
import com.freestylelibre3.app.es.R
import model.TutorialStep

/**
 * Extending AndroidViewModel makes the Application available during construction. The superclass
 * constructor runs before these property initializers, so getApplication() can be used inside
 * them.
 */
class ApplySensorTutorialViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Six steps, in display order. The title and body stay resource ids, but the subtext is looked
     * up with getString at construction, so its text is fixed in the language active at that
     * moment. Steps 2, 5 and 6 pass an empty string instead of a looked-up resource.
     */
    private val applySensorTutorialList: ArrayList<TutorialStep> = arrayListOf(
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_1_v3,
            ImageAlignment.Center,
            R.string.applySensorTitleStep1,
            R.string.applySensorTextStep1,
            getApplication<Application>().resources.getString(R.string.applySensorSubTextStep1)
        ),
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_2_v3,
            ImageAlignment.Start,
            R.string.applySensorTitleStep2,
            R.string.applySensorTextStep2,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_3_v3,
            ImageAlignment.End,
            R.string.applySensorTitleStep3,
            R.string.applySensorTextStep3,
            getApplication<Application>().resources.getString(R.string.applySensorSubTextStep3)
        ),
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_4_v3,
            ImageAlignment.End,
            R.string.applySensorTitleStep4,
            R.string.applySensorTextStep4,
            getApplication<Application>().resources.getString(R.string.applySensorSubTextStep4)
        ),
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_5_v3,
            ImageAlignment.End,
            R.string.applySensorTitleStep5,
            R.string.applySensorTextStep5,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_6_v3,
            ImageAlignment.Start,
            R.string.applySensorTitleStep6,
            R.string.applySensorTextStep6,
            ""
        )
    )

    /**
     * Ten steps for the two-piece applicator. Steps 1 to 6 reuse the standard title resources, and
     * steps 1, 2 and 10 reuse standard drawables. Step 5 takes its subtext from the standard step
     * 4 resource. Dedicated two-piece titles start at step 7, and steps 3 to 6 use FitXY
     * alignment.
     */
    private val applySensorTwoPieceApplicatorTutorialList: ArrayList<TutorialStep> = arrayListOf(
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_1_v3,
            ImageAlignment.Center,
            R.string.applySensorTitleStep1,
            R.string.applySensorTwoPieceTextStep1,
            getApplication<Application>().resources.getString(R.string.applySensorTwoPieceSubTextStep1)
        ),
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_2_v3,
            ImageAlignment.Start,
            R.string.applySensorTitleStep2,
            R.string.applySensorTwoPieceTextStep2,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_2piece_sensor_step_3,
            ImageAlignment.FitXY,
            R.string.applySensorTitleStep3,
            R.string.applySensorTwoPieceTextStep3,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_2piece_sensor_step_4,
            ImageAlignment.FitXY,
            R.string.applySensorTitleStep4,
            R.string.applySensorTwoPieceTextStep4,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_2piece_sensor_step_5,
            ImageAlignment.FitXY,
            R.string.applySensorTitleStep5,
            R.string.applySensorTwoPieceTextStep5,
            getApplication<Application>().resources.getString(R.string.applySensorSubTextStep4)
        ),
        TutorialStep(
            R.drawable.svg_apply_2piece_sensor_step_6,
            ImageAlignment.FitXY,
            R.string.applySensorTitleStep6,
            R.string.applySensorTwoPieceTextStep6,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_2piece_sensor_step_7,
            ImageAlignment.End,
            R.string.applySensorTwoPieceTitleStep7,
            R.string.applySensorTwoPieceTextStep7,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_2piece_sensor_step_8,
            ImageAlignment.End,
            R.string.applySensorTwoPieceTitleStep8,
            R.string.applySensorTwoPieceTextStep8,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_2piece_sensor_step_9,
            ImageAlignment.End,
            R.string.applySensorTwoPieceTitleStep9,
            R.string.applySensorTwoPieceTextStep9,
            ""
        ),
        TutorialStep(
            R.drawable.svg_apply_sensor_tutorial_6_v3,
            ImageAlignment.Center,
            R.string.applySensorTwoPieceTitleStep10,
            R.string.applySensorTwoPieceTextStep10,
            ""
        )
    )

    /**
     * Lazy with NONE skips synchronization, so this is meant to be read from one thread. It
     * returns the same mutable list instance every time, so a change one caller makes is seen by
     * every later reader.
     */
    val uiModel: ArrayList<TutorialStep> by lazy(LazyThreadSafetyMode.NONE) { applySensorTutorialList }
    val twoPieceApplicatorUiModel: ArrayList<TutorialStep> by lazy(LazyThreadSafetyMode.NONE) { applySensorTwoPieceApplicatorTutorialList }

}
