package com.renlalio.trident.app.core.managers

import com.renlalio.trident.app.core.state.phone.PhoneState
import com.renlalio.trident.app.core.state.phone.PhoneState.PhoneService
import com.renlalio.trident.app.core.state.phone.PhoneState.PhoneServiceState

/** Which phone services the app depends on are on. */
object PhoneStateManager {
    val phoneState = PhoneState()

    fun setPhoneState(phoneService: PhoneService, phoneServiceState: PhoneServiceState) =
        phoneState.setPhoneServiceState(phoneService, phoneServiceState)
}
