/*
 * Writes a report bitmap as a PNG into the app cache's reports folder and wraps it in an
 * ACTION_SEND intent that shares it through a FileProvider content URI. createShareIntent stores
 * the context that the private helpers read. buildShareIntent then formats the file name, and
 * getShareUri saves the bitmap and gets the URI. The subject comes from a string resource. Any
 * failure goes to onError and yields null instead of an intent.
 */
package com.renlalio.trident.app.ui.stats.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.renlalio.trident.app.database.provider.ReportsFileProvider
import com.freestylelibre3.app.es.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ReportShareIntentBuilder(private val reportNameFormatter: ReportNameFormatter = DefaultReportNameFormatter()) : ReportSharer {

    private val IMAGE_TYPE = "image/png"
    private val FILE_PROVIDER_EXTENSION = ".fileprovider"
    private val PNG_EXTENSION = ".png"
    private val IMAGE_QUALITY = 100
    private val REPORTS_FOLDER = "/reports/"

    /**
     * Assigned on each createShareIntent call before any helper runs; the helpers read it, so
     * calling one first throws UninitializedPropertyAccessException.
     */
    private lateinit var applicationContext: Context

    override fun createShareIntent(_applicationContext: Context, reportScreenBitmap: Bitmap, reportName: String, dateHeader: String
                                   , onError: (Throwable) -> Unit
    ): Intent? {
        try {
            applicationContext = _applicationContext
            return buildShareIntent(reportScreenBitmap, reportName, dateHeader)
        } catch (throwable: Throwable) {
            // Every Throwable, including I/O and FileProvider errors, is handed to the callback
            // rather than rethrown.
            onError.invoke(throwable)
            return null
        }
    }

    @Throws(IOException::class)
    private fun saveBitmapToTempFile(bitmap: Bitmap, fileName: String): File {
        // createTempFile inserts a random part between the prefix and ".png", so repeated names do
        // not collide; the folder is emptied on every save, so only the newest report file
        // remains.
        val imagePath = File.createTempFile(fileName + ReportsFileProvider.fileNameSuffix(), PNG_EXTENSION, prepareReportsDirectory())
        FileOutputStream(imagePath).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.PNG, IMAGE_QUALITY, fos)
            fos.flush()
        }
        return imagePath
    }

    // Creates the reports cache folder, or empties it of previously shared reports
    private fun prepareReportsDirectory(): File {
        val parentDirectory = File(applicationContext.cacheDir.path + REPORTS_FOLDER).apply {
            if (!exists())
                mkdir()
            else {
                // listFiles returns null when the folder cannot be listed, and the ?. then skips
                // clearing.
                listFiles()?.forEach({ it.delete() })
            }
        }
        return parentDirectory
    }

    @Throws(IOException::class)
    private fun buildShareIntent(reportScreenBitmap: Bitmap, reportName: String, dateHeader: String): Intent {
        return Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, getShareUri(reportScreenBitmap, reportNameFormatter.formatName(reportName, dateHeader)))
            putExtra(Intent.EXTRA_SUBJECT, applicationContext.getString(R.string.reportShareSubjectFormat, reportName, dateHeader))
            type = IMAGE_TYPE
            // Lets the receiving app read the content URI without holding a permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    @Throws(IOException::class)
    private fun getShareUri(reportScreenBitmap: Bitmap, fileName: String): Uri {
        return FileProvider.getUriForFile(applicationContext,
                "com.freestylelibre3.app.es" + FILE_PROVIDER_EXTENSION,
                saveBitmapToTempFile(reportScreenBitmap, fileName))
    }
}
