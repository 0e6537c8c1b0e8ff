package com.renlalio.trident.app.frameworks.core

object HexDump {
    /** Upper-case hex digits, two per byte, no separators. */
    @JvmStatic
    fun getHexString(data: ByteArray?): String = data?.joinToString("") { "%02X".format(it) } ?: ""
}
