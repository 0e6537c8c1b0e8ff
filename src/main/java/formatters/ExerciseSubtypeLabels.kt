package formatters

import android.content.Context
import com.freestylelibre3.app.es.R
import notes.ExerciseSubtype

/** The names of the meals a food note can be for. */
object ExerciseSubtypeLabels {
    @JvmStatic
    fun getLabel(context: Context, subtype: ExerciseSubtype): String = context.getString(
        when (subtype) {
            ExerciseSubtype.NONE -> R.string.mealNone
            ExerciseSubtype.BREAKFAST -> R.string.mealBreakfast
            ExerciseSubtype.LUNCH -> R.string.mealLunch
            ExerciseSubtype.DINNER -> R.string.mealDinner
            ExerciseSubtype.SNACK -> R.string.mealSnack
        }
    )
}
