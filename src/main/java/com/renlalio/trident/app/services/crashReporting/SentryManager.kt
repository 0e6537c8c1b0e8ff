/*
 * Reports non-fatal events and exceptions to Sentry and starts the Sentry SDK. Each entry of a
 * passed bundle becomes a breadcrumb before the exception is captured. Sentry is initialised with
 * the DSN from AppPreferences only when setSentryEnabled gets true; false does nothing here.
 */
package com.renlalio.trident.app.services.crashReporting

import android.os.Bundle

import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.util.AppPreferences

import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

object SentryManager {

    private val TAG = javaClass.simpleName

    fun logEventAsNonFatalException(key: String, bundle: Bundle?) {
        // Stores the literal "event_key" under the key's own name, so the key shows up as one of
        // the breadcrumbs.
        bundle?.putString(key, "event_key")
        SentryManager.logNonFatalException(Exception(key), bundle)
    }

    private fun logNonFatalException(exception: Exception, data: Bundle?) {
        data?.keySet()?.forEach {
            data[it]?.let { value ->
                Sentry.addBreadcrumb(it + " " + value)
            }
        }

        Sentry.addBreadcrumb("\n Exception: $exception \n Data: $data")
        Sentry.captureException(exception)
    }

    fun setSentryEnabled(enabled: Boolean) {
        if (enabled) {
            SentryAndroid.init(TridentMainApplication.getAppContext()) { options ->
                options.dsn = AppPreferences.getSentryDsn()
            }
        }
    }

}
