/*
 * Makes sure a directory exists, creating any missing parents, or else throws IOException.
 */
@file:JvmName("d_2")

package com.segment.analytics.kotlin.core.utilities

import java.io.File
import java.io.IOException

fun a(location: File) {
    // If mkdirs fails, the call still passes when the path is now a directory.
    if (!location.exists() && !location.mkdirs() && !location.isDirectory) {
        throw IOException("Could not create directory at $location")
    }
}
