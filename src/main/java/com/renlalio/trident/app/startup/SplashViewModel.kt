/*
 * Drives the startup sequence: startUpSystem resets the state to Idle, then either runs the
 * license adapter's verification or, when the stored flag is false, feeds a fixed response in its
 * place. Both paths wait for the bootstrap job, read the first buffered verification response and
 * publish a Ready state through systemState. A licensed result writes false to the flag, so later
 * startups take the skip path.
 */
package com.renlalio.trident.app.startup

import android.content.SharedPreferences
import com.renlalio.trident.app.security.LicenseVerificationAdapter.VerifyResponse
import com.renlalio.trident.app.security.LicenseVerificationAdapterFactory
import com.renlalio.trident.app.security.LicenseVerificationAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SplashViewModel(
    private val coroutineScope: CoroutineScope,
    private val preferences: SharedPreferences,
    bootstrapper: Bootstrapper
) {
    companion object {
        /**
         * Preference key for the flag; a missing key reads as true, so the first startup runs the
         * check.
         */
        private const val S_C_L = "s_c_l"
    }

    private val licenseVerificationAdapter = LicenseVerificationAdapterFactory.create(
        verifyListener = object : LicenseVerificationAdapter.VerifyListener {
            override fun onVerify(response: VerifyResponse) {
                // The listener callback is not a suspend function, so the emission is launched on
                // the shared scope.
                coroutineScope.launch {
                    verifyLicenseResult.emit(response)
                }
            }
        }
    )

    private val _systemState = MutableStateFlow<SystemState>(SystemState.Idle)
    val systemState: Flow<SystemState>
        get() = _systemState

    private val bootstrapJob = bootstrapper.getInitJob()

    /**
     * With replay = 1 the latest response is kept, so first() returns it even when it was emitted
     * before collection began.
     */
    private val verifyLicenseResult: MutableSharedFlow<VerifyResponse> =
        MutableSharedFlow(replay = 1)


    private suspend fun runLicenseCheck() {
        val awaitVerification = licenseVerificationAdapter.awaitVerification()
        // When the adapter reports false, Ready(false, false) is published without waiting for the
        // bootstrap job.
        if (awaitVerification.not()) {
            _systemState.emit(SystemState.Ready(false, false))
        } else awaitBootstrapThenEmitResult()
    }

    private suspend fun awaitBootstrapThenEmitResult() {
        bootstrapJob.join()
        val awaitedResponse = verifyLicenseResult.first()
        val verifyResponse = awaitedResponse.isVerified() && awaitedResponse.isLicensed()
        val state = SystemState.Ready(true, verifyResponse)
        if (state.isLicenseVerified())
            // commit() writes synchronously, so the flag is stored before Ready is emitted.
            preferences.edit().putBoolean(S_C_L, false).commit()
        _systemState.emit(state)
    }

    private suspend fun skipLicenseCheck() {
        // Fills the replay buffer so the first() call that follows does not suspend waiting for
        // the adapter.
        verifyLicenseResult.emit(VerifyResponse(0, 0, ""))
        awaitBootstrapThenEmitResult()
    }

    fun startUpSystem() {
        coroutineScope.launch {
            _systemState.emit(SystemState.Idle)
            val startLicensing = preferences.getBoolean(S_C_L, true)
            if (startLicensing) runLicenseCheck() else skipLicenseCheck()
        }
    }

    sealed class SystemState {
        object Idle : SystemState()
        data class Ready internal constructor(
            private val dependencyGraphInitialized: Boolean,
            private val licenseVerified: Boolean
        ) : SystemState() {

            fun isLicenseVerified(): Boolean {
                return licenseVerified
            }
            /**
             * Returns the same field as isLicenseVerified.
             */
            fun isLicensed() = licenseVerified

            override fun toString(): String =
                "State(dependencyGraphInitialized=$dependencyGraphInitialized, licenseVerified=$licenseVerified)"

        }
    }
}
