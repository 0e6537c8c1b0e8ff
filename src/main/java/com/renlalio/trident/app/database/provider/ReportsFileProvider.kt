package com.renlalio.trident.app.database.provider

import androidx.core.content.FileProvider

/**
 * Hands shared report images in the cache's reports folder to other apps.
 */
class ReportsFileProvider : FileProvider() {
    companion object {
        /** Ends each report file name before its random part. */
        fun fileNameSuffix() = "_"
    }
}
