/*
 * Turns the flow from UpdateConsentHandler for one consent type into ConsentState events for the
 * UI. updateConsentRequest runs the handler's upstream work on Dispatchers.IO through flowOn. The
 * onEach block runs in the collector's context, viewModelScope on the main dispatcher, which is
 * why setValue can be used. Each call starts a separate collection without cancelling earlier
 * ones. All collections stop when the ViewModel is cleared.
 */
package com.renlalio.trident.app.ui.libreview.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.libreview.data.UpdateConsentHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LibreUpdateConsentViewModel : ViewModel() {
    private val serviceDirectory = ServiceDirectory.INSTANCE
    /**
     * Lazy, so the handler is created only on the first consent request.
     */
    private val consentHandler: UpdateConsentHandler by lazy { UpdateConsentHandler(serviceDirectory) }

    sealed class ConsentState {
        object ConsentLoading : ConsentState()
        class ConsentSuccess(val consentSuccess: Int) : ConsentState()
        class ConsentError(val errorMessage: String) : ConsentState()
    }

    /**
     * Emits the progress and result of a consent update
     */
    private val isConsentEvent: LiveEvent<ConsentState> = LiveEvent()
    /**
     * Exposed as read-only LiveData so that only this ViewModel can emit states.
     */
    val consentEvent: LiveData<ConsentState>
        get() = isConsentEvent

    fun updateConsentRequest(consentType: String) {
        consentHandler.consent(consentType)
            .flowOn(Dispatchers.IO)
            .onEach {
                when (it) {
                    UpdateConsentHandler.ConsentResult.LoadingResult -> {
                        isConsentEvent.setValue(ConsentState.ConsentLoading)
                    }
                    is UpdateConsentHandler.ConsentResult.SuccessResult -> {
                        // The Int result is passed through unchanged from UpdateConsentHandler.
                        isConsentEvent.setValue(ConsentState.ConsentSuccess(it.consentSuccess))
                    }
                    is UpdateConsentHandler.ConsentResult.ErrorResult -> {
                        // The handler's error message is forwarded as is, and no default text is
                        // added here.
                        isConsentEvent.setValue(ConsentState.ConsentError(it.errorMessage))
                    }
                }
            }
            .launchIn(viewModelScope)
    }
}
