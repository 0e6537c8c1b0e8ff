package notes

/** The kinds of logbook note element; a stored element keeps the ordinal. */
enum class NoteType {
    FOOD,
    FAST_INSULIN,
    SLOW_INSULIN,
    EXERCISE
}
