/*
 * Where the app stands overall: first start, signed in or out, and the stage of the sensor. The raw
 * value is what the core preferences store.
 */
package com.renlalio.trident.app.core.state.application

enum class ApplicationStatus(val rawValue: String) {
    APPSTATEFIRSTINIT("AppStateFirstInit"),
    APPSTATELOGGEDOUT("AppStateLoggedOut"),
    APPSTATELOGGEDIN("AppStateLoggedIn"),
    APPSTATENOPATCH("AppStateNoPatch"),
    APPSTATEPATCHWARMUP("AppStatePatchWarmup"),
    APPSTATEPATCHPAIRED("AppStatePatchPaired"),
    APPSTATEPATCHENDED("AppStatePatchEnded"),
    APPSTATEPATCHERROR("AppStatePatchError");

    companion object {
        /**
         * The stored raw value back as a status; an empty or unknown value gives APPSTATEFIRSTINIT.
         */
        fun getApplicationStatus(rawValue: String?): ApplicationStatus =
            values().find { it.rawValue == rawValue } ?: APPSTATEFIRSTINIT
    }
}
