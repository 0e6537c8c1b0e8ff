/*
 * Reads the compatible sensor URL from the app configuration off the main thread and publishes it,
 * together with request headers, or an error, through a one-shot event. fragmentStart launches a
 * coroutine in viewModelScope and switches to Dispatchers.IO for the lookup. That is why every
 * result goes out with postValue rather than setValue. A found URL goes through postSensorUrl,
 * which attaches the headers before posting.
 */
package com.renlalio.trident.app.ui.libreview.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.ui.common.LiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompatibleSensorViewModel : ViewModel() {

    private val appConfig: AppConfig by lazy { AppConfig }
    sealed class ComplaintSensorState {
        class SensorUrl(val url: String, headers: Map<String, String>) : ComplaintSensorState() {
            /**
             * Unlike url, headers is a var set from the constructor argument, so it can be
             * reassigned after the state has been posted.
             */
            var headers: Map<String, String> = headers
        }

        class ErrorState(val errorMessage: String) : ComplaintSensorState()
    }

    /**
     * Emits the compatible sensor URL with its request headers, or an error
     */
    private val complaintSensorLiveEvent: LiveEvent<ComplaintSensorState> =
        LiveEvent<ComplaintSensorState>()
    /**
     * Callers get a read-only LiveData view, so only this ViewModel can emit states.
     */
    val complaintSensorLiveData: LiveData<ComplaintSensorState>
        get() = complaintSensorLiveEvent

    private fun postSensorUrl(url: String) {
        // Headers are fetched when each URL is posted, on the IO dispatcher, because this runs
        // inside fragmentStart's withContext.
        val headers = NumeraApiUtil.getNumeraApiHeaders()
        complaintSensorLiveEvent.postValue(
            ComplaintSensorState.SensorUrl(
                url = url,
                headers = headers
            )
        )
    }

    fun fragmentStart() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val complaintSensorUrl =
                    appConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.CompatibleSensorUrl.toString()) as? String
                if (complaintSensorUrl == null) {
                    complaintSensorLiveEvent.postValue(
                        ComplaintSensorState.ErrorState(
                            "Error reading local build configuration"
                        )
                    )
                } else {
                    postSensorUrl(
                        url = complaintSensorUrl
                    )
                }
            }
        }
    }
}
