package com.renlalio.trident.app.ui.libreview.data

/**
 * activeSensor may be null, so readers must handle its absence.
 */
data class DomainData(
    @p5.c_2("activeSensor") val activeSensor: String?
)
