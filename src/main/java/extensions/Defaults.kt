/*
 * Small helpers for values that may be missing.
 */
package extensions

/**
 * This value, or [default] when it is null.
 */
fun <T : Any> T?.orDefault(default: T): T = this ?: default
