package com.renlalio.trident.app.core.appConfig

import com.renlalio.trident.app.frameworks.utils.Logger

/** Session details written to the app's log at info level. */
internal object CustomLogcat {
    private const val TAG = "AppSession"

    fun fullInfoLog(message: () -> String) = Logger.info(TAG, message())
}
