package textchecks

/** Checks on typed text before a form may be sent. */
object TextChecks {
    /** True once something has been typed. */
    fun isInputValid(text: CharSequence): Boolean = text.isNotEmpty()
}
