/*
 * Stores the latest server status, persists it to preferences and exposes it as a polling Flow; it
 * also pushes the active sensor serial and account profile to the web API. setServerStatus sets
 * the value and a dirty flag under the object's lock, and the flow clears that flag under the same
 * lock. Each update is emitted at most once, and only the latest value of a burst is emitted.
 * uploadSensorDataToServer runs the upload on the IO dispatcher and blocks its caller until the
 * upload finishes.
 */
package com.renlalio.trident.app.repository

import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.util.AppPreferences
import startup.StartUpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object ServerBaseRepository : BaseRepository(), ServerBaseRepository2 {

    private var statusValue: Int = 0
    private var isStatusUpdated : Boolean = false

    override fun setServerStatus(value: Int){
        val appPrefs = AppPreferences.AppPreferencesBuilder().build()
        val editor = appPrefs.edit()
        // Because of the safe calls, nothing is stored when edit() returns null; commit writes
        // synchronously.
        editor?.putInt("SERVER_STATUS_KEY", value)?.commit()

        synchronized(this) {
            statusValue = value
            isStatusUpdated = true
        }
    }

    // Polls every 100 ms and emits the latest server status once per update
    private var responseStatus : Flow<Int> = flow {
        while (true) {
            val update: Int? = synchronized(ServerBaseRepository) {
                if(isStatusUpdated){
                    isStatusUpdated = false
                    statusValue
                } else null
            }
            // For example, if 3 and then 5 are set within one 100 ms window, only 5 is emitted.
            if (update != null) emit(update)
            delay(100)
        }
    }

    fun getResponseStatus(): Flow<Int>{
        return serverResponseChannel
    }


    fun uploadSensorDataToServer(){
        if(LibreAccountManager.isLoggedIn()){
            val serviceDirectory = ServiceDirectory.INSTANCE
            val job = GlobalScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.IO) {
                    val sensorEntity = SensorBaseRepository.getActiveSensor()

                    // With no active sensor, the domain data is an empty string; otherwise it is a
                    // JSON object holding activeSensor.
                    val domainData = if(sensorEntity == null) "" else "{\n \"activeSensor\" : \"${sensorEntity.serialNumber}\"\n}"

                    val account = LibreAccountManager.getAccount()
                    val token = account?.userToken
                    val systemConfig = StartUpManager.getSystemConfiguration()
                    val domain = systemConfig?.newYuDomain
                    val gateway = systemConfig?.newYuGateway
                    val firstname = account?.firstName
                    val lastname = account?.lastName
                    val guardianFirstName = account?.guardianFirstName
                    val guardianLastName = account?.guardianLastName
                    val dob = account?.dateOfBirth
                    val parameters = NumeraWebApi.DomainDataUpdateParameters().apply {
                        this.domain = domain
                        this.gatewayType = gateway
                        this.domainData = domainData
                        this.userToken = token
                        this.firstName = firstname
                        this.lastName = lastname
                        this.guardianFirstName = guardianFirstName
                        this.guardianLastName = guardianLastName
                        // For example, a birth date of 5 March 1990 becomes 19900305; a null birth
                        // date leaves the field null.
                        this.dateOfBirth = dob?.toString("yyyyMMdd")
                    }

                    try {
                        serviceDirectory.numeraWebApi().updateProfileDomainData(parameters)
                    } catch (e: Exception) {
                        // A failed request is logged and swallowed, so the join below still
                        // returns normally.
                        logError(e)
                    }
                }
            }

            // join inside runBlocking makes this call synchronous: the calling thread waits until
            // the request completes or fails.
            runBlocking {
                job.join()
            }
        }
    }

    /**
     * This is initialised after responseStatus, which is declared above it. Every collector runs
     * its own loop over the shared flag, so an update reaches only the collector that polls first.
     */
    private val serverResponseChannel = responseStatus

}
