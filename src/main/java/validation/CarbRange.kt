package validation

/** The inclusive range a carb value must lie in. */
class CarbRange<T : Comparable<T>>(val minimum: T, val maximum: T) {
    fun contains(value: T): Boolean = value >= minimum && value <= maximum
}
