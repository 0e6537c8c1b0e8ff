package debugdrawer

/** A debug panel shown in the activity's end drawer, told when that drawer opens and closes. */
interface DebugDrawer {
    fun onDrawerOpened()
    fun onDrawerClosed()
}
