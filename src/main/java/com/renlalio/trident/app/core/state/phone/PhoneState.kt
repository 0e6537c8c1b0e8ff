/*
 * Whether the phone services the app depends on are switched on. A service with no recorded state
 * counts as enabled.
 */
package com.renlalio.trident.app.core.state.phone

import java.util.EnumMap

class PhoneState {

    enum class PhoneService {
        BLE
    }

    enum class PhoneServiceState {
        ENABLE,
        DISABLE
    }

    private val serviceStates = EnumMap<PhoneService, PhoneServiceState>(PhoneService::class.java)

    @Synchronized
    fun getPhoneServiceState(phoneService: PhoneService): PhoneServiceState =
        serviceStates[phoneService] ?: PhoneServiceState.ENABLE

    @Synchronized
    fun setPhoneServiceState(phoneService: PhoneService, phoneServiceState: PhoneServiceState) {
        serviceStates[phoneService] = phoneServiceState
    }

    @Synchronized
    override fun toString(): String =
        PhoneService.values().joinToString(", ", "PhoneState(", ")") { "$it=${getPhoneServiceState(it)}" }
}
