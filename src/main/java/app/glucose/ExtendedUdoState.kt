/*
 * Whether one of the extended flags of an uploaded reading is set.
 */
package app.glucose

enum class ExtendedUdoState {
    enable,
    disable
}
