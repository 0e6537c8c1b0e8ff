/*
 * Sends a profile edit to the Numera web service and reports the outcome as a flow of results.
 * updateProfileStep stores the form and calls sendProfileUpdate. That call builds request
 * parameters from the startup configuration, the session's user token, the app locale string and
 * the form fields. The response status is then recorded with ServerBaseRepository. A thrown call
 * gives an Error with code -1, and a response without a result gives an Error with the server
 * status. Otherwise a profile mapped from the result is saved to LibreSessionStore before Success
 * is emitted.
 */
package com.renlalio.trident.app.ui.settings.data

import com.renlalio.trident.app.repository.ServerBaseRepository
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.ui.libreview.data.LibreAccountMapper
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.libreview.data.form.ProfileUpdateForm
import com.renlalio.trident.app.util.AppPreferences
import com.freestylelibre3.app.es.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import startup.StartUpManager

class ProfileUpdateHandler(private val serviceDirectory: ServiceDirectory) {
    private val TAG = this.javaClass.name

    private val application = serviceDirectory.application
    private val startupManager = StartUpManager
    private var profileUpdateForm: ProfileUpdateForm? = null

    /**
     * Outcomes of updateProfileStep; Error's statusCode is -1 when the request threw, otherwise it
     * is the status the server returned.
     */
    sealed class UpdateResult {
        object Loading : UpdateResult()
        object Success : UpdateResult()
        class Error(val errorMessage: String, val statusCode: Int) : UpdateResult()
    }

    /**
     * Domain and gateway are null when the startup configuration is unavailable; any exception
     * from the web call propagates to the runCatching in updateProfileStep.
     */
    private suspend fun sendProfileUpdate(mProfileUpdateForm: ProfileUpdateForm) : NumeraWebApi.NumeraResponse<NumeraWebApi.ProfileFetchResult2> {
        val startupConfiguration = startupManager.getSystemConfiguration()
        val domain = startupConfiguration?.newYuDomain
        val gateway = startupConfiguration?.newYuGateway
        val userToken = LibreSessionStore.getUserToken()
        val appCultureCode = application.getString(R.string.appLocale)

        val params = NumeraWebApi.ProfileUpdateParameters2().apply {
            this.domain = domain
            this.gatewayType = gateway
            this.userToken = userToken
            this.firstName = mProfileUpdateForm.firstName
            this.lastName = mProfileUpdateForm.lastName
            this.guardianFirstName = mProfileUpdateForm.guardianFirstName
            this.guardianLastName = mProfileUpdateForm.guardianLastName
            this.userName = mProfileUpdateForm.userName
            this.email = mProfileUpdateForm.userName // the user name is sent as the email as well
            this.domainData = null
            this.country = mProfileUpdateForm.country
            this.dateOfBirth = mProfileUpdateForm.dateOfBirth
            this.appCultureCode = appCultureCode
        }

        val headers = NumeraApiUtil.getNumeraApiHeaders()
        return serviceDirectory.numeraWebApi().updateProfile2(headers, params)
    }

    /**
     * The flow is cold: nothing is sent until it is collected, and each collection resends the
     * update and overwrites the stored form. Each run emits exactly one result.
     */
    fun updateProfileStep(profileUpdateForm: ProfileUpdateForm): Flow<UpdateResult> = flow {
        // 1: UPDATE PROFILE
        this@ProfileUpdateHandler.profileUpdateForm = profileUpdateForm // Update our local variable
        val updateProfileResult = runCatching { sendProfileUpdate(profileUpdateForm) }
        if(updateProfileResult.isFailure) {
            updateProfileResult.exceptionOrNull()?.printStackTrace()
            // Uses a fixed fallback text when AppPreferences yields no message for the exception.
            val errorMsg = AppPreferences.getErrorMessage(updateProfileResult.exceptionOrNull()) ?: "Update Profile Unknown Error"
            return@flow emit(UpdateResult.Error(errorMsg, -1))
        }
        val updateProfileRawResponse = updateProfileResult.getOrThrow()
        // The status is recorded before the result is checked, so failed responses also update the
        // server status.
        ServerBaseRepository.setServerStatus(updateProfileRawResponse.status)
        val result = updateProfileRawResponse.result
        if(result == null) {
            val errorMsg = NumeraApiUtil.getErrorMessage(updateProfileRawResponse)
            return@flow emit(UpdateResult.Error(errorMsg, updateProfileRawResponse.status))
        }

        // SUCCESS CASE
        // add date of birth and country from the form
        val minimalUserProfile = LibreAccountMapper.createProfile(result).apply {
            dateOfBirth = profileUpdateForm.dateOfBirth
            country = profileUpdateForm.country
        }
        // The saved profile comes from the response, but its date of birth and country are
        // replaced with the submitted form values.
        LibreSessionStore.saveProfile(userProfile = minimalUserProfile)
        emit(UpdateResult.Success)
    }

}
