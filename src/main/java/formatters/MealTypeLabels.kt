package formatters

import android.content.Context
import com.freestylelibre3.app.es.R
import notes.MealType

/** The names of the meals a food note can be for. */
object MealTypeLabels {
    @JvmStatic
    fun getLabel(context: Context, subtype: MealType): String = context.getString(
        when (subtype) {
            MealType.NONE -> R.string.mealNone
            MealType.BREAKFAST -> R.string.mealBreakfast
            MealType.LUNCH -> R.string.mealLunch
            MealType.DINNER -> R.string.mealDinner
            MealType.SNACK -> R.string.mealSnack
        }
    )
}
