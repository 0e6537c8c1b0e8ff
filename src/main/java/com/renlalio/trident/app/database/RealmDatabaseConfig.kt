/*
 * Sets up the default Realm once per process, with an encryption key that is made on the first
 * run, wrapped by Libre3SKBCryptoLib and kept in shared preferences as Base64, then unwrapped on
 * later runs. StorageKey names the upload categories, which DatabaseListener imports as
 * UploadType.
 */
package com.renlalio.trident.app.database

import android.content.Context
import android.util.Base64
import com.renlalio.trident.app.frameworks.mobileservices.libre3.security.Libre3SKBCryptoLib
import io.realm.Realm
import io.realm.RealmConfiguration
import migration.DatabaseMigration
import java.io.File
import java.io.IOException

object RealmDatabaseConfig {
    private fun getOrCreateEncryptionKey(context: Context): ByteArray {
        val encryptionLib = Libre3SKBCryptoLib()

        val preferenceName = "AppDetailsForRealmDatabase"
        val dbIdKey = "DBIdentifier"

        val sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

        // Create the encryption key if it does not exist yet
        var dbEncryptionIdentifier = sharedPreferences.getString(dbIdKey, null)

        // With no stored identifier a fresh key is generated. Only its wrapped form is saved,
        // while the raw key is returned for this launch.
        if (dbEncryptionIdentifier == null) {
            val encryptionKey = encryptionLib.generateDBEncryptionKey()
            val encryptedKey = encryptionLib.wrapDBEncryptionKey(
                encryptionKey
            )
            // Store the wrapped key in SharedPreferences
            sharedPreferences.edit().putString(dbIdKey, Base64.encodeToString(encryptedKey, Base64.DEFAULT)).apply()
            return encryptionKey
        } else {
            // Retrieve the wrapped key from SharedPreferences
            val encryptedKey = Base64.decode(dbEncryptionIdentifier, Base64.DEFAULT)
            // Unwrap the key
            return encryptionLib.unWrapDBEncryptionKey(encryptedKey)
        }
    }

    @Throws(IOException::class)
    fun initializeRealm(context: Context) {
        // An existing default configuration ends the call early, so repeated calls neither read
        // the key again nor rebuild the config.
        if (Realm.getDefaultConfiguration() != null) {
            return // Already initialized
        }

        Realm.init(context)
        val internalDir = File(context.filesDir.canonicalPath)
        val encryptionKey =  getOrCreateEncryptionKey(context)

        val config = RealmConfiguration.Builder()
            .name("trident.realm")
            .directory(internalDir)
            .migration(DatabaseMigration())
            .schemaVersion(prodSchemaVersion) // increment schema version if you make changes
        // Each launch must produce the same key, so losing the stored identifier yields a new key
        // that does not match the one the existing trident.realm file was written with.
        config.encryptionKey(encryptionKey)
        Realm.setDefaultConfiguration(config.build())
    }

    // Debug (Test) and Release (Prod) build schema versions
    private val debugSchemaVersion: Long = 7
    /**
     * This is the value given to schemaVersion, so DatabaseMigration runs for stored files with a
     * lower version.
     */
    private val prodSchemaVersion:  Long = 7

    /**
     * Each constant holds its string in a private rawValue, and DatabaseListener tags each
     * LVDataUploadEvent with one constant.
     */
    enum class StorageKey(private val rawValue: String) {
        SENSOR_EVENTS("sensorEvents"),
        CURRENT_READING("currentReading"),
        HISTORIC_READING("historicalReading"),
        VIEWED_READING("viewedReading"),
        ALARM_CONFIG("alarmConfig"),
        NOTE("note"),
        BLE_CONNECT("bleConnect"),
        ALARM_DETAIL("alarmDetail"),
        SCAN_ERROR("scanError"),
        SENSOR_ENDED("sensorEnded"),
        ALARM_STATE_CHANGED("alarmStateChanged")
    }
}
