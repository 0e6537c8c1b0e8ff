package startup

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.SystemConfiguration
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.util.AppPreferences

/** The start-up flow's shared state. */
object StartUpManager {

    /** The labeling server's system configuration as last stored. */
    fun getSystemConfiguration(): SystemConfiguration? = AppConfig.retrieveSystemConfiguration(false)

    /** Where the start-up flow resumes. */
    enum class Destination {
        AppUpgrade,
        LandingScreen,
        LoadingAppConfig,
        NavigateAccount,
        NavigateAgreements,
        NavigateSensorResults,
        NavigateTutorialAlarms,
        NavigateTutorialGlucoseReading,
        NavigateTutorialUnitOfMeasure
    }

    /** The screen the app starts on once the tours are done, as the start-up flow picks it. */
    fun getStartDestination(): String = StartupViewModel().getStartFragmentName()

    private const val KEY_DESTINATION = "STARTUP_DESTINATION"
    private const val KEY_LAST_DESTINATION = "STARTUP_LAST_DESTINATION"
    private const val KEY_PENDING_DESTINATION = "STARTUP_PENDING_DESTINATION"
    private const val KEY_APP_VERSION = "STARTUP_APP_VERSION"

    private fun prefs() = Bootstrapper.getSharedPreferences()

    private fun read(key: String): Destination? =
        prefs().getString(key, null)?.let { name -> Destination.values().firstOrNull { it.name == name } }

    /** The stored destination; a first start loads the app configuration. */
    /** Forgets every start-up destination stored, so the next start begins from the first step. */
    fun reset() {
        prefs().edit().remove(KEY_DESTINATION).remove(KEY_LAST_DESTINATION).remove(KEY_PENDING_DESTINATION).apply()
    }

    fun getDestination(): Destination = getDestinationOrNull() ?: Destination.LoadingAppConfig

    fun getDestinationOrNull(): Destination? = read(KEY_DESTINATION)

    /** Stores the destination; the one it replaces is kept as the last destination. */
    /** Moves the start-up flow on to [destination]; same as setDestination. */
    fun navigate(destination: Destination) = setDestination(destination)

    fun setDestination(destination: Destination) {
        val current = getDestinationOrNull()
        prefs().edit().apply {
            if (current != null && current != destination) putString(KEY_LAST_DESTINATION, current.name)
            putString(KEY_DESTINATION, destination.name)
        }.apply()
    }

    /** The destination to resume after an upgrade: the pending one if set, else the one before. */
    fun getLastDestination(): Destination =
        read(KEY_PENDING_DESTINATION) ?: read(KEY_LAST_DESTINATION) ?: Destination.LandingScreen

    fun setPendingDestination(destination: Destination?) {
        prefs().edit().putString(KEY_PENDING_DESTINATION, destination?.name).apply()
    }

    /** On a start with another app version than the one last run, the flow resumes through AppUpgrade. */
    fun checkAppVersion() {
        val version = AppPreferences.appVersion()
        val lastVersion = prefs().getString(KEY_APP_VERSION, null)
        if (lastVersion != null && lastVersion != version) setDestination(Destination.AppUpgrade)
        prefs().edit().putString(KEY_APP_VERSION, version).apply()
    }
}
