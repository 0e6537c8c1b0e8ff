/*
 * Carries two nullable consent flags, serialized by Gson under the keys RealWorldEvidence and
 * Hipaa.
 */
package com.renlalio.trident.app.ui.libreview.data

import com.google.gson.annotations.SerializedName

data class UserConsentsLogin(
    @SerializedName("RealWorldEvidence")
    private var realWorldEvidence: Boolean?,

    @SerializedName("Hipaa")
    private var hipaa: Boolean?
)
