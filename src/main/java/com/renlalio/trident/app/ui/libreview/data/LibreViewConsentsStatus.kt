/*
 * Holds two nullable consent values typed as Long, which Gson reads from the lowercase keys
 * realWorldEvidence and hipaa.
 */
package com.renlalio.trident.app.ui.libreview.data

import com.google.gson.annotations.SerializedName

data class LibreViewConsentsStatus(
    @SerializedName("realWorldEvidence")
    val realWorldEvidence: Long?,

    @SerializedName("hipaa")
    val hipaa: Long?
) {
    override fun toString(): String =
        "UserConsentsStatus(realWorldEvidence=$realWorldEvidence, hipaa=$hipaa)"
}
