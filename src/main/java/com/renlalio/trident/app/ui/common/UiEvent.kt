/*
 * Defines the one-off actions a screen can emit. Most are singleton objects, and a few carry a
 * value that is exposed through a getter.
 */
package com.renlalio.trident.app.ui.common

import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure

sealed class UiEvent {
    object NavigateBack : UiEvent()

    object Refresh : UiEvent()

    object Dismiss : UiEvent()

    object Retry : UiEvent()

    object Confirm : UiEvent()

    object Cancel : UiEvent()

    object Back : UiEvent()

    object Close : UiEvent()

    object Save : UiEvent()

    /**
     * This is a plain class, so two MenuSelected instances with the same id are not equal, unlike
     * the data classes below.
     */
    class MenuSelected(private val menuId: Int) : UiEvent() {
        fun getMenuId(): Int = menuId
    }

    data class UpdateOrderSensor(private val url: String) : UiEvent() {
        fun getUrl(): String = url
    }

    data class AlarmPermissionStatus(private val event: AlarmConditionFailure) : UiEvent() {
        fun getEvent(): AlarmConditionFailure = event
    }

    object Reset : UiEvent()

    object HideOrderSensor : UiEvent()

    object ConnectedAppsNoAlert : UiEvent()
}
