package com.renlalio.trident.app.core.managers

import com.renlalio.trident.app.core.state.CorePreferences
import com.renlalio.trident.app.core.state.application.ApplicationStatus

/** The application's status, kept in the core preferences so that it outlives the process. */
class ApplicationStateManager(private val corePreferences: CorePreferences) {
    val applicationStatus: ApplicationStatus
        get() = corePreferences.appState

    fun setApplicationStatus(status: ApplicationStatus) {
        corePreferences.appState = status
    }
}
