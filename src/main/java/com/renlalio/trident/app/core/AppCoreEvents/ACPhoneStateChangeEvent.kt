/*
 * Event carrying a phone state; debugDescription is built once at construction, so later
 * reassigning phoneState does not change the description text.
 */
package com.renlalio.trident.app.core.AppCoreEvents

import com.renlalio.trident.app.core.state.phone.PhoneState

/**
 * Event used to notify holders of the event:
 * Phone state has changed
 */
class ACPhoneStateChangeEvent(var phoneState: PhoneState) : ACEvent(){
    override var debugDescription =
            "\n \t Name: " + ACPhoneStateChangeEvent::class.java.simpleName +
            " \n \tType: " + ACPhoneStateChangeEvent::class.java.simpleName +
            " \n \tPhoneState: " + phoneState + "\n"
}
