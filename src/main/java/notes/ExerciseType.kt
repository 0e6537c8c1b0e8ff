package notes

import com.freestylelibre3.app.es.R

/** Intensity of the exercise part of a note; a stored exercise element keeps the ordinal as its sub type. */
enum class ExerciseType(val stringResId: Int) {
    NONE(R.string.exerciseNone),
    LOW(R.string.exerciseLow),
    MEDIUM(R.string.exerciseMedium),
    HIGH(R.string.exerciseHigh)
}
