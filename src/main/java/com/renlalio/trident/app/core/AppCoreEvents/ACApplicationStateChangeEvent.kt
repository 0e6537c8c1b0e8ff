/*
 * Event carrying an application status, which may be null; its init block builds debugDescription
 * from the status.
 */
package com.renlalio.trident.app.core.AppCoreEvents

import com.renlalio.trident.app.core.state.application.ApplicationStatus

/**
 * Event used to notify holders of the event:
 * application status has changed
 */
open class ACApplicationStateChangeEvent(val applicationStatus : ApplicationStatus? ) : ACEvent() {
    override var debugDescription = ""

    // Initialize Event Information
    init {
        // Uses the runtime class, so a subclass shows its own simple name in both the Name and
        // Type lines; a null status prints as null.
        debugDescription =    "\n \t Name: " + this.javaClass.simpleName +
                " \n \t Type: " + this.javaClass.simpleName +
                " \n \t App Status: " + applicationStatus + " \n"

    }
}
