/*
 * Reading status codes; fromRawValue gives null for any unlisted code, such as 3.
 */
package app.glucose

enum class ReadingStatus(val rawValue: Int) {
    OK(0),
    INVALID(1),
    ESA(2);

    companion object {
        fun fromRawValue(raw: Int): ReadingStatus? = ReadingStatus.values().find { it.rawValue == raw }
    }
}
