/*
 * Describes a store of integer values by key; reads take a default, and writes may throw
 * IOException.
 */
package com.segment.analytics.kotlin.core.utilities

import java.io.IOException

interface f_2 {
    fun getInt(key: String, defaultVal: Int): Int
    @Throws(IOException::class)
    fun putInt(key: String, value: Int): Boolean
}
