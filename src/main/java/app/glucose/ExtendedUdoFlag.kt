/*
 * The extended flags a reading can carry for upload, each a bit of the reading's extended flag
 * value.
 */
package app.glucose

enum class ExtendedUdoFlag(val rawValue: Int) {
    /** The first reading after the phone's clock or time zone changed. */
    firstAfterTimeChange(1)
}
