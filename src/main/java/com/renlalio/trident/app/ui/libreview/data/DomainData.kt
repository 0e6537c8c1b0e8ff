/*
 * Gson-mapped payload holding the active sensor value, which may be absent.
 */
package com.renlalio.trident.app.ui.libreview.data

data class DomainData(
    @com.google.gson.annotations.SerializedName("activeSensor") val activeSensor: String?
)
