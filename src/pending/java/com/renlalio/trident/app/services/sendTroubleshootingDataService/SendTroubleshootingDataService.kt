package com.renlalio.trident.app.services.sendTroubleshootingDataService

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.StrictMode
import android.os.strictmode.Violation
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationManagerCompat
import com.renlalio.trident.app.frameworks.mobileservices.libre3.security.Libre3SKBCryptoLib
import com.renlalio.trident.app.ui.help.viewModel.EventLogViewModel
import io.jsonwebtoken.impl.DefaultJwtBuilder
import io.jsonwebtoken.impl.crypto.JwtSigner
import io.jsonwebtoken.impl.crypto.Signer
import io.jsonwebtoken.impl.crypto.SignerFactory
import io.realm.RealmObject
import l6.h_2
import network.NetworkModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.security.Key
import java.security.PrivateKey
import java.security.Provider
import javax.crypto.Cipher

/**
 * Work arrives through JobIntentService.onHandleWork on a background thread. Every function body
 * in this class is supplied by native code through JNI.
 */
class SendTroubleshootingDataService : JobIntentService() {
    private val TAG = SendTroubleshootingDataService::class.java.simpleName
    private var mNotificationManager: NotificationManagerCompat? = null

    private var sdfcExportOptions = HashMap<String, Array<String>?>()
    /**
     * The inner maps and their lists may be null, so lookups must handle null at every level.
     */
    val restrictedRecordMap = HashMap<String, HashMap<String?, MutableList<String?>?>?>()

    var cryptoLib: Libre3SKBCryptoLib? = null

    var oneStepApi: OneStepApi? = null

    private val networkModule: NetworkModule by lazy { NetworkModule() }

    /**
     * GCM acts as a stream mode with an authentication tag, so no padding is used. Reusing a key
     * with the same IV breaks its security.
     */
    private val ALGORITHM = "AES/GCM/NoPadding"

    /**
     * ThreadLocal gives each thread its own Cipher, because a javax.crypto.Cipher object holds
     * state between calls and cannot be shared across threads.
     */
    private var cipherWrapper: ThreadLocal<Cipher>? = null
    /**
     * This must be assigned before its first read, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var provider: Provider

    var countryName: String? = null
    var isTesting = false

    override external fun onCreate()

    override external fun onHandleWork(intent: Intent)


    private external fun createCSVFilesForDBEntities(): List<File>

    private external fun uploadFileToServer(
        fileName: String,
        caseNumber: String,
        file: ByteArrayOutputStream?
    )

    private external fun checkPropertyRestricted(
        restrictedProperties: HashMap<String?, MutableList<String?>?>,
        entityName: String,
        propertyToCheck: String
    ): Boolean

    private external fun createJwtToken(): String

    external fun toHexString(bytes: ByteArray): String

    external fun saveFilesForTesting(file: ByteArray)

    private external fun getRecordsForEntity(entityName: String): MutableList<RealmObject?>

    private external fun raiseFailureNotification(thisIntent: PendingIntent?)

    private external fun raiseInvalidCaseNumberNotification()

    companion object {
        private val TAG = SendTroubleshootingDataService::class.java.simpleName

        // Volatile makes writes to this flag visible to other threads at once. It does not make a
        // check followed by a set atomic.
        @Volatile
        private var isJobRunning: Boolean = false
        var mContext: Context? = null

        lateinit var eventLogViewModel: EventLogViewModel

        private val EXTRA_CASE_NUMBER = "case_number"
        private val EXTRA_VERIFICATION_CODE = "verification_code"

        external fun byteArrayOfInts(vararg ints: Int): ByteArray

        // justVerbose defaults to false, so callers may pass only the package to ignore.
        external fun StrictMode.VmPolicy.Builder.detectAllExpect(
            ignoredPackage: String,
            justVerbose: Boolean = false
        ): StrictMode.VmPolicy.Builder

        private external fun enabledStrictMode()

        private external fun filter(violation: Violation, ignoredPackage: String, justVerbose: Boolean)

        private external fun getEncryptedPrivateKey(): PrivateKey

        private external fun addNameValueLineToStream(name: String, value: String, outputStream: OutputStream)

        private external fun copyFileToStream(file: File, outputStream: OutputStream)

        private external fun createIntent(
            context: Context,
            cls: Class<*>,
            caseNumber: String,
            verificationCode: String
        ): Intent

        private external fun createRetryIntent(
            context: Context,
            caseNumber: String,
            verificationCode: String
        ): PendingIntent

        external fun uploadData(
            context: Context,
            caseNumber: String,
            verificationCode: String,
            eventLogViewModel: EventLogViewModel
        )

        // Nested in the companion object, so it holds no reference to a service instance.
        class RetryReceiver : BroadcastReceiver() {
            override external fun onReceive(context: Context, intent: Intent)
        }

        // This overrides createSigner so the JwtSigner comes from this override rather than from
        // DefaultJwtBuilder.
        protected class SecureKeyBoxJwtBuilder : DefaultJwtBuilder() {
            override external fun createSigner(alg: h_2, key: Key): JwtSigner
        }

        private class SecureKeyBoxJwtSigner(private val alg: h_2, private val key: Key) : JwtSigner {
            override external fun sign(jwtWithoutSignature: String): String
        }

        private class SecureKeyBoxSigner(private val alg: h_2, private val key: Key) : Signer {
            override external fun sign(data: ByteArray): ByteArray
        }

        protected class SecureKeyBoxSignerFactory : SignerFactory {
            override external fun createSigner(alg: h_2, key: Key): Signer
        }
    }
}
