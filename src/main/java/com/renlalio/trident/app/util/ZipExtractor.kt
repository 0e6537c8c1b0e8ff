/*
 * Extracts the entries of a zip file into a target directory. unzip opens the file and hands the
 * stream to extractZipStream, which walks the entries one at a time. Entries whose names contain
 * the __MACOSX marker are skipped. Every directory or file entry path goes through resolveEntry,
 * which compares canonical paths against the target before anything is created or written.
 */
package com.renlalio.trident.app.util

import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipExtractor {

    /**
     * A null targetDirectory fails at the !! after the file is opened; use still closes the file
     * stream.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: File?, targetDirectory: File?) {
        FileInputStream(zipFile).use { fis ->
            extractZipStream(fis,targetDirectory!!)
        }
    }

    @Throws(IOException::class)
    private fun extractZipStream(inputStream: InputStream, targetDirectory: File) {
        val directoryPath = targetDirectory.path
        // Read errors from nextEntry propagate as IOException. Write failures for a file entry
        // surface as RuntimeException naming that entry.
        ZipInputStream(inputStream).use { zis ->
            var ze: ZipEntry?

            while (zis.nextEntry.also { ze = it } != null) {
                val fileName = ze!!.name
                try {
                    // check for Mac specific metadata
                    if (fileName.contains("__MACOSX")) {
                        // ignore
                    } else if (ze!!.isDirectory) {
                        // ensure that all Directory Tree structure is created
                        resolveEntry(targetDirectory, fileName).mkdirs()
                    } else {
                        // we have an individual file from the zip, save it to directory
                        val newFile = resolveEntry(targetDirectory, fileName)
                        // Create directories for sub directories in zip
                        if (!newFile.parentFile.exists() && !newFile.parentFile.mkdirs()) {
                            throw RuntimeException("Unable to create directory " + newFile.parent)
                        }
                        var fos: FileOutputStream? = null
                        try {
                            try {
                                fos = FileOutputStream(newFile)
                                // Copies only the current entry, because the zip stream reports
                                // end of data at the entry boundary.
                                IOUtils.copy(zis, fos)
                                newFile.path
                            } catch (e: IOException) {
                                throw RuntimeException("Unzip failed for ${ze!!.name}", e)
                            }
                        } finally {
                            fos?.close()
                        }
                    }
                } finally {
                    // close ZipEntry to use next one
                    try {
                        // An IOException here is not rethrown, so the loop goes on to the next
                        // entry.
                        zis.closeEntry()
                    } catch (e: IOException) {
                        ""+"ZipInputStream cannot close entry $e"
                    }
                }
            }
        }
    }

    // Rejects entries whose path would resolve outside the target directory
    private fun resolveEntry(targetDirectory: File, entryName: String): File {
        val entryFile = File(targetDirectory, entryName)
        val targetPath = targetDirectory.canonicalPath
        val entryPath = entryFile.canonicalPath
        // The trailing separator stops a sibling with the same prefix from passing. For target
        // /data/out, entry ../out2/a resolves to /data/out2/a, which starts with /data/out but not
        // with /data/out/, so it is rejected.
        val prefix = if (targetPath.endsWith(File.separator)) targetPath else targetPath + File.separator
        // An entry that resolves to the target itself, such as ./, is allowed.
        if (entryPath != targetPath && !entryPath.startsWith(prefix)) {
            throw SecurityException("Zip entry is outside of the target directory: $entryName")
        }
        return entryFile
    }
}
