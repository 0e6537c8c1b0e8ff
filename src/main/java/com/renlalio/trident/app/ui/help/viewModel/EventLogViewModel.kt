package com.renlalio.trident.app.ui.help.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.glucose.EventLogEntry
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.services.sendTroubleshootingDataService.OneStepApi
import com.renlalio.trident.app.services.sendTroubleshootingDataService.SendTroubleshootingDataService
import com.renlalio.trident.app.ui.common.LiveEvent
import model.TroubleshootingUploadRequest

/**
 * Shared by the event log, the troubleshooting opt-in and the send form (scoped to help_graph):
 * the app's stored events, the opt-in steps and the upload of the troubleshooting data.
 */
class EventLogViewModel(application: Application) : AndroidViewModel(application) {

    sealed class EventLogUiState {
        class Loaded(val events: List<EventLogEntry>) : EventLogUiState()
        object OptInRequired : EventLogUiState()
        class UploadResponse(val response: OneStepApi.UploadLogResponse?) : EventLogUiState()
    }

    sealed class TroubleshootingOptInUiState {
        object ShowPrivacyNotice : TroubleshootingOptInUiState()
        object SendTroubleshootingData : TroubleshootingOptInUiState()
    }

    sealed class TroubleshootingDataUiState {
        class ShowAccessCodeError(val message: String) : TroubleshootingDataUiState()
        object NavigateBack : TroubleshootingDataUiState()
        object NavigateToEventLog : TroubleshootingDataUiState()
        class UploadResponse(val response: OneStepApi.UploadLogResponse?) : TroubleshootingDataUiState()
    }

    /** One stream for the three screens; each observer gets only the states of its own screen. */
    class UiState : LiveEvent<Any>() {
        @JvmName("observeEventLog")
        fun observe(owner: LifecycleOwner, observer: Observer<EventLogUiState>) =
            observe(owner, Observer<Any> { if (it is EventLogUiState) observer.onChanged(it) })

        @JvmName("observeOptIn")
        fun observe(owner: LifecycleOwner, observer: Observer<TroubleshootingOptInUiState>) =
            observe(owner, Observer<Any> { if (it is TroubleshootingOptInUiState) observer.onChanged(it) })

        @JvmName("observeTroubleshootingData")
        fun observe(owner: LifecycleOwner, observer: Observer<TroubleshootingDataUiState>) =
            observe(owner, Observer<Any> { if (it is TroubleshootingDataUiState) observer.onChanged(it) })
    }

    val uiState = UiState()

    private var events: List<EventLogEntry> = emptyList()

    /** Reads the stored events, newest first. */
    fun loadEventLog() {
        events = AppEventManager.getEventLogEntries()
    }

    /** Shows the events last read. */
    fun refresh() {
        uiState.value = EventLogUiState.Loaded(events)
    }

    fun onTroubleshootingDataClick() {
        uiState.value = EventLogUiState.OptInRequired
    }

    /** The opt-in is asked each time the data is sent; nothing of it is kept between visits. */
    fun loadOptInStatus() {
    }

    fun showPrivacyNotice() {
        uiState.value = TroubleshootingOptInUiState.ShowPrivacyNotice
    }

    fun acceptOptIn() {
        uiState.value = TroubleshootingOptInUiState.SendTroubleshootingData
    }

    /** The form starts empty, with Send off until validate passes. */
    fun start() {
    }

    /**
     * Both are CODE_LENGTH characters of CODE_CHARACTERS (any letter case), and the access code's
     * last character is the Luhn mod 36 check character of the case number and the code before it,
     * so a mistyped character of either is caught before sending.
     */
    fun validate(caseNumber: String, accessCode: String): Boolean =
        caseNumber.length == CODE_LENGTH && accessCode.length == CODE_LENGTH &&
            checkRemainder((caseNumber + accessCode).uppercase()) == 0

    private fun checkRemainder(input: String): Int {
        val base = CODE_CHARACTERS.length
        var sum = 0
        var factor = 1
        for (character in input.reversed()) {
            val value = CODE_CHARACTERS.indexOf(character)
            if (value < 0) return -1
            val addend = factor * value
            sum += addend / base + addend % base
            factor = if (factor == 1) 2 else 1
        }
        return sum % base
    }

    fun showAccessCodeError(message: String) {
        uiState.value = TroubleshootingDataUiState.ShowAccessCodeError(message)
    }

    /** Hands the upload to SendTroubleshootingDataService and leaves the form. */
    fun sendTroubleshootingData(request: TroubleshootingUploadRequest) {
        SendTroubleshootingDataService.uploadData(getApplication(), request.caseNumber, request.accessCode, this)
        uiState.value = TroubleshootingDataUiState.NavigateToEventLog
    }

    /** The upload server's answer, from the service's worker thread. */
    fun onUploadResponse(response: OneStepApi.UploadLogResponse?) {
        uiState.postValue(EventLogUiState.UploadResponse(response))
    }

    companion object {
        const val CODE_LENGTH = 8
        const val CODE_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    }
}
