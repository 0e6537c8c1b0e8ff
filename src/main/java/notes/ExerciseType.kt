package notes

/** Intensity of the exercise part of a note; a stored exercise element keeps the ordinal as its sub type. */
enum class ExerciseType {
    NONE,
    LOW,
    MEDIUM,
    HIGH
}
