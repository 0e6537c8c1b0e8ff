/*
 * Submits a password change through PasswordUpdateHandler and maps each state of the handler's
 * Flow to a PasswordState posted on changePasswordLiveEvent. Collection runs in viewModelScope, so
 * the work stops when the ViewModel is cleared.
 */
package com.renlalio.trident.app.ui.settings.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.PasswordUpdateHandler
import com.renlalio.trident.app.ui.libreview.data.form.PasswordUpdateForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ChangePasswordViewModel : ViewModel() {

    private val serviceDirectory = ServiceDirectory.INSTANCE
    private val passwordUpdateHandler by lazy { PasswordUpdateHandler(serviceDirectory) }

    private val _changePasswordLiveEvent = LiveEvent<PasswordState>()
    val changePasswordLiveEvent: LiveData<PasswordState> = _changePasswordLiveEvent

    fun updatePassword(passwordUpdateForm: PasswordUpdateForm) {
        // The handler's flow runs on IO while onEach stays in viewModelScope on the main thread,
        // which setting LiveData.value needs. Each call starts a separate collection.
        passwordUpdateHandler.updatePassword(passwordUpdateForm).flowOn(Dispatchers.IO)
            .onEach { updateState ->
                when(updateState) {
                    PasswordUpdateHandler.UpdateState.UpdateStateLoading -> {
                        _changePasswordLiveEvent.value = PasswordState.Idle
                    }
                    is PasswordUpdateHandler.UpdateState.UpdateStateCompleted -> {
                        // Success is a class, so each completed update posts a fresh instance.
                        _changePasswordLiveEvent.value = PasswordState.Success()
                    }
                    is PasswordUpdateHandler.UpdateState.UpdateStateFailure -> {
                        // The handler's message and code are passed through unchanged.
                        _changePasswordLiveEvent.value = PasswordState.Error(updateState.errorMessage, updateState.errorCode)
                    }
                    // Never emitted by the handler.
                    PasswordUpdateHandler.UpdateState.UpdateStateSuccess -> {}
                }

            }.launchIn(viewModelScope)
    }

    sealed class PasswordState {
        object Idle: PasswordState()
        class Error(val errorMessage: String, val errorCode: Int): PasswordState()
        class Success(): PasswordState()
    }
}
