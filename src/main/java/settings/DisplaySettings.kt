package settings

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import app.glucose.SensorReading
import homebanner.BannerReading

/** How glucose results and alarms are presented, read from the user settings. */
object DisplaySettings {

    /** True when glucose values are hidden from the user (masked mode). */
    fun isMaskedMode(): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.MaskedMode.toString()) ?: false

    /** True when alarms are dismissed automatically. */
    fun isAutoDismissAlarm(): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.AutoDismissAlarm.toString()) ?: false

    /** The reading the home screen shows, set by its view model. */
    lateinit var sensorReading: SensorReading

    /** The banner the home screen shows. */
    var homeBannerReading: BannerReading = BannerReading()

    private var userIsHomeScreen = false

    /** True while the user is on the home screen. */
    fun isDisplayFlagSet(): Boolean = userIsHomeScreen

    fun setUserIsHomeScreen(isHome: Boolean) {
        userIsHomeScreen = isHome
    }
}
