package helpdata

/**
 * Which help-reachable screen the user is on, so the main view model can tell a compatibility
 * screen opened from help apart from one it opened itself.
 */
object CurrentScreenTracker {

    enum class ScreenType {
        Idle,
        OSCompatibility,
        SafetyInfo
    }

    private var currentScreen: ScreenType = ScreenType.Idle

    fun getCurrentScreen(): ScreenType = currentScreen

    fun setCurrentScreen(screenType: ScreenType) {
        currentScreen = screenType
    }
}
