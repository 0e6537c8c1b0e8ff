package settings

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys

/** How glucose results and alarms are presented, read from the user settings. */
object DisplaySettings {

    /** True when glucose values are hidden from the user (masked mode). */
    fun isMaskedMode(): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.MaskedMode.toString()) ?: false

    /** True when alarms are dismissed automatically. */
    fun isAutoDismissAlarm(): Boolean =
        AppConfig.getConfigBoolean(AppConfigConstKeys.UserSettingsKeys.AutoDismissAlarm.toString()) ?: false
}
