/*
 * Maps carb units to and from their stored integer codes; code 2 has no unit and, like any other
 * unknown code, yields null.
 */
package app.units2

enum class CarbUnit(internal val serializedValue: Int) {
    GRAMS(0),
    SERVINGS(1),
    NONE(3);

    companion object {
        fun fromSerializedValue(serializedValue: Int): CarbUnit? = when (serializedValue) {
            0 -> GRAMS
            1 -> SERVINGS
            3 -> NONE
            else -> null
        }

        /**
         * A non-numeric string makes toInt throw NumberFormatException instead of returning null.
         */
        fun fromSerializedString(serializedValue: String): CarbUnit? = fromSerializedValue(serializedValue.toInt())
    }
}
