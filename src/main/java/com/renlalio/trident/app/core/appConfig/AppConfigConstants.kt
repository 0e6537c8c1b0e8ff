/*
 * Holds fixed URLs, config file paths and a key name as shared constants.
 */
package com.renlalio.trident.app.core.appConfig

class AppConfigConstants {
    companion object {

        /**
         * Computed once when the companion is initialized, from setupServerURL's fixed string, so
         * unlike the others it is not a const val.
         */
        val LABELING_SERVER_URL = setupServerURL()

        private fun setupServerURL(): String {
            return "https://labeling-server.example"
        }

        const val SANDBOX_ENV_BASE_URL = "https://mock-api.example"

        const val BUILD_CONFIG_FILE = "config/US_build_config.json"
        const val ANDROID_JSON = "Android/Config/FSTorvoDor_Android_3.0_US_config.json"

        const val libre3WrappedkAuth = "Libre3PatchContext"
    }
}
