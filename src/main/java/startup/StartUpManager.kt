package startup

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.SystemConfiguration

/** The start-up flow's shared state. */
object StartUpManager {

    /** The labeling server's system configuration as last stored. */
    fun getSystemConfiguration(): SystemConfiguration? = AppConfig.retrieveSystemConfiguration(false)
}
