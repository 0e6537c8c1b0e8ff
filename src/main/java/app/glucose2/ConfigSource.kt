/*
 * Where a stored configuration value came from. Runtime values are the ones the app writes while it
 * runs (settings the user changes, values derived from the server's configuration).
 */
package app.glucose2

enum class ConfigSource(val value: String) {
    RUNTIME("runtime");

    /** Same as value: the text stored in a configuration row's source. */
    fun value(): String = value

    /** Same as value. */
    fun sourceName(): String = value
}
