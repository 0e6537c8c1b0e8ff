package com.renlalio.trident.app.ui.common

/** Looks up string resources by id. */
interface ResourceProvider {
    fun getString(id: Int): String
}
