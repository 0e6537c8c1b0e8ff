package strings

/** True when the text holds at least one character. */
fun CharSequence.hasText(): Boolean = isNotEmpty()
