package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.entities.AppConfigEntity

/** Looks up stored configuration values by name. */
interface AppConfigRepository {
    fun findByName(name: String): AppConfigEntity?
}
