package drawablestate

/** Checks drawable state sets, as View.getDrawableState() returns them. */
object StateMatcher {
    /** Whether the state set holds the given state attribute. */
    @JvmStatic
    fun matches(stateSet: IntArray, state: Int): Boolean = state in stateSet
}
