package com.renlalio.trident.app.services.sendTroubleshootingDataService

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.StrictMode
import android.os.strictmode.Violation
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.frameworks.mobileservices.libre3.security.Libre3SKBCryptoLib
import com.renlalio.trident.app.ui.help.viewModel.EventLogViewModel
import io.jsonwebtoken.impl.DefaultJwtBuilder
import io.jsonwebtoken.impl.crypto.JwtSigner
import io.jsonwebtoken.impl.crypto.Signer
import io.jsonwebtoken.impl.crypto.SignerFactory
import io.realm.RealmObject
import io.jsonwebtoken.SignatureAlgorithm
import network.NetworkModule
import com.renlalio.trident.app.database.managers.AppEventManager
import com.renlalio.trident.app.entities.AppEventEntity
import com.renlalio.trident.app.frameworks.utils.Logger
import io.jsonwebtoken.Jwts
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.io.File
import java.io.OutputStream
import java.security.Key
import java.security.PrivateKey
import java.security.Provider
import javax.crypto.Cipher

/**
 * Work arrives through JobIntentService.onHandleWork on a background thread. The members the
 * upload runs through have their bodies here; the others are still supplied by native code
 * through JNI.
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

    override fun onCreate() {
        super.onCreate()
        mNotificationManager = NotificationManagerCompat.from(this)
    }

    /** Zips the case, its access code and the app's records, and uploads the zip. */
    override fun onHandleWork(intent: Intent) {
        val caseNumber = intent.getStringExtra(EXTRA_CASE_NUMBER) ?: return
        val verificationCode = intent.getStringExtra(EXTRA_VERIFICATION_CODE) ?: return
        isJobRunning = true
        val response = try {
            val zip = ByteArrayOutputStream()
            ZipOutputStream(zip).use { zipStream ->
                zipStream.putNextEntry(ZipEntry("case.txt"))
                addNameValueLineToStream(EXTRA_CASE_NUMBER, caseNumber, zipStream)
                addNameValueLineToStream(EXTRA_VERIFICATION_CODE, verificationCode, zipStream)
                zipStream.closeEntry()
                for (file in createCSVFilesForDBEntities()) {
                    zipStream.putNextEntry(ZipEntry(file.name))
                    copyFileToStream(file, zipStream)
                    zipStream.closeEntry()
                }
            }
            // Built here, so a missing server setting fails this upload rather than the service
            oneStepApi = networkModule.oneStepApi(this)
            uploadFileToServer("$caseNumber.zip", caseNumber, zip)
        } catch (e: Exception) {
            Logger.error(TAG, "Troubleshooting data upload failed", e)
            null
        } finally {
            isJobRunning = false
        }
        reportUploadResponse(response)
        // Code 0 is success (OneStepApi's CODE_SUCCESS); the server answers 1 (CODE_UNAUTHORIZED)
        // for a case or access code it does not know. No answer or any other code is a failed
        // upload, which the user can retry.
        when (response?.code) {
            0 -> Unit
            1 -> raiseInvalidCaseNumberNotification()
            else -> raiseFailureNotification(createRetryIntent(this, caseNumber, verificationCode))
        }
    }

    /** One CSV file of the app's events, a header line of their fields, then one line each. */
    private fun createCSVFilesForDBEntities(): List<File> {
        val file = File(cacheDir, "${AppEventEntity::class.java.simpleName}.csv")
        file.printWriter().use { out ->
            out.println("id,eventErrorCode,eventType,timestampUTC,timeZone,eventParams,eventData,isDisplayEvent")
            for (event in AppEventManager.getAllEvents()) {
                out.println(listOf(event.id, event.eventErrorCode, event.eventType, event.timestampUTC.time,
                    event.timeZone, event.eventParams, event.eventData, event.isDisplayEvent).joinToString(",") { toCsvField(it) })
            }
        }
        return listOf(file)
    }

    /** One CSV field, quoted with its quotes doubled when it holds a comma, quote or line break. */
    private fun toCsvField(value: Any?): String {
        val text = value.toString()
        return if (text.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + text.replace("\"", "\"\"") + "\""
        } else {
            text
        }
    }

    /** Gets an access token for the app's signed assertion, then uploads the zip with it; the server's answer. */
    private fun uploadFileToServer(
        fileName: String,
        caseNumber: String,
        file: ByteArrayOutputStream?
    ): OneStepApi.UploadLogResponse? {
        val token = oneStepApi!!.getAccessToken(createJwtToken(), "urn:ietf:params:oauth:grant-type:jwt-bearer")
            .execute().body()!!
        val body = RequestBody.create(MediaType.parse("application/zip"), (file ?: ByteArrayOutputStream()).toByteArray())
        return oneStepApi!!.uploadLog("${token.tokenType} ${token.accessToken}", fileName, body).execute().body()
    }

    private external fun checkPropertyRestricted(
        restrictedProperties: HashMap<String?, MutableList<String?>?>,
        entityName: String,
        propertyToCheck: String
    ): Boolean

    /** The app's assertion for the token endpoint: issued by the app's package, signed with its key. */
    private fun createJwtToken(): String {
        val now = System.currentTimeMillis()
        return Jwts.builder()
            .setIssuer(packageName)
            .setIssuedAt(Date(now))
            .setExpiration(Date(now + 300_000L))
            .signWith(getEncryptedPrivateKey(), SignatureAlgorithm.RS256)
            .compact()
    }

    external fun toHexString(bytes: ByteArray): String

    external fun saveFilesForTesting(file: ByteArray)

    private external fun getRecordsForEntity(entityName: String): MutableList<RealmObject?>

    /** Tells the user the upload failed; its action ([thisIntent]) sends the data again. */
    private fun raiseFailureNotification(thisIntent: PendingIntent?) {
        notify(getString(R.string.logUploadFailed), NotificationCompat.Builder(this, CHANNEL_ID)
            .addAction(0, getString(R.string.retry), thisIntent))
    }

    /** Tells the user the server knows no such case with this access code. */
    private fun raiseInvalidCaseNumberNotification() {
        notify(getString(R.string.logUploadInvalidCase), NotificationCompat.Builder(this, CHANNEL_ID))
    }

    /** Posts the upload's notification (one at a time) on the troubleshooting channel. */
    private fun notify(text: String, builder: NotificationCompat.Builder) {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.logUploadTitle), NotificationManager.IMPORTANCE_DEFAULT))
        mNotificationManager?.notify(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.ic_error_default)
            .setContentTitle(getString(R.string.logUploadTitle)).setContentText(text).setAutoCancel(true).build())
    }

    companion object {
        private val TAG = SendTroubleshootingDataService::class.java.simpleName

        // Volatile makes writes to this flag visible to other threads at once. It does not make a
        // check followed by a set atomic.
        @Volatile
        private var isJobRunning: Boolean = false
        var mContext: Context? = null

        lateinit var eventLogViewModel: EventLogViewModel

        /** Passes the upload's answer to [eventLogViewModel] when one was given in this process. */
        private fun reportUploadResponse(response: OneStepApi.UploadLogResponse?) {
            if (::eventLogViewModel.isInitialized) eventLogViewModel.onUploadResponse(response)
        }

        private const val JOB_ID = 1
        private const val NOTIFICATION_ID = 1050
        private const val CHANNEL_ID = "Troubleshooting Data Notification Channel ID"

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

        /** A signing key made for this run of the app (the secure key box's own key is not here). */
        private val signingKey: PrivateKey by lazy {
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        }

        private fun getEncryptedPrivateKey(): PrivateKey = signingKey

        private fun addNameValueLineToStream(name: String, value: String, outputStream: OutputStream) {
            outputStream.write("$name=$value\n".toByteArray())
        }

        private fun copyFileToStream(file: File, outputStream: OutputStream) {
            file.inputStream().use { it.copyTo(outputStream) }
        }

        private fun createIntent(
            context: Context,
            cls: Class<*>,
            caseNumber: String,
            verificationCode: String
        ): Intent = Intent(context, cls)
            .putExtra(EXTRA_CASE_NUMBER, caseNumber)
            .putExtra(EXTRA_VERIFICATION_CODE, verificationCode)

        /** Broadcasts the case and its access code to [RetryReceiver]. */
        private fun createRetryIntent(
            context: Context,
            caseNumber: String,
            verificationCode: String
        ): PendingIntent = PendingIntent.getBroadcast(context, JOB_ID,
            createIntent(context, RetryReceiver::class.java, caseNumber, verificationCode),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        /** Queues the upload of the troubleshooting data; the service reports back to [eventLogViewModel]. */
        fun uploadData(
            context: Context,
            caseNumber: String,
            verificationCode: String,
            eventLogViewModel: EventLogViewModel
        ) {
            this.eventLogViewModel = eventLogViewModel
            mContext = context
            enqueueWork(context, SendTroubleshootingDataService::class.java, JOB_ID,
                createIntent(context, SendTroubleshootingDataService::class.java, caseNumber, verificationCode))
        }

        // Nested in the companion object, so it holds no reference to a service instance.
        /** The failure notification's retry: takes the notification down and queues the same upload again. */
        class RetryReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
                enqueueWork(context, SendTroubleshootingDataService::class.java, JOB_ID,
                    createIntent(context, SendTroubleshootingDataService::class.java,
                        intent.getStringExtra(EXTRA_CASE_NUMBER)!!, intent.getStringExtra(EXTRA_VERIFICATION_CODE)!!))
            }
        }

        // This overrides createSigner so the JwtSigner comes from this override rather than from
        // DefaultJwtBuilder.
        protected class SecureKeyBoxJwtBuilder : DefaultJwtBuilder() {
            override external fun createSigner(alg: SignatureAlgorithm, key: Key): JwtSigner
        }

        private class SecureKeyBoxJwtSigner(private val alg: SignatureAlgorithm, private val key: Key) : JwtSigner {
            override external fun sign(jwtWithoutSignature: String): String
        }

        private class SecureKeyBoxSigner(private val alg: SignatureAlgorithm, private val key: Key) : Signer {
            override external fun sign(data: ByteArray): ByteArray
        }

        protected class SecureKeyBoxSignerFactory : SignerFactory {
            override external fun createSigner(alg: SignatureAlgorithm, key: Key): Signer
        }
    }
}
