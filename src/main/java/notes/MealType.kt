package notes

/** The meal of the food part of a note; a stored food element keeps the ordinal as its sub type. */
enum class MealType {
    NONE,
    BREAKFAST,
    LUNCH,
    DINNER,
    SNACK
}
