package com.renlalio.trident.app.util

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Unpacks a downloaded document archive (labels, agreements) into a directory. Unlike
 * ZipExtractor, which streams the archive, this reads the zip's central directory, so a truncated
 * download fails before any file is written.
 */
object FileExtractor {

    @Throws(IOException::class)
    fun extract(archive: File?, targetDirectory: File) {
        if (archive == null || !archive.isFile) {
            throw IOException("No archive to extract: $archive")
        }
        val targetPath = targetDirectory.canonicalPath + File.separator
        ZipFile(archive).use { zip ->
            for (entry in zip.entries()) {
                // Mac archive metadata holds no document content.
                if (entry.name.contains("__MACOSX")) continue
                val outFile = File(targetDirectory, entry.name)
                // An entry may not resolve outside the target directory ("../x").
                if (!outFile.canonicalPath.startsWith(targetPath) && outFile.canonicalPath != targetDirectory.canonicalPath) {
                    throw IOException("Archive entry outside of the target directory: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                    continue
                }
                val parent = outFile.parentFile
                if (parent != null && !parent.isDirectory && !parent.mkdirs()) {
                    throw IOException("Unable to create directory $parent")
                }
                zip.getInputStream(entry).use { input ->
                    outFile.outputStream().use { output -> input.copyTo(output) }
                }
            }
        }
    }
}
