/*
 * One stored configuration value, looked up by its name. Values are kept as text; configType
 * tells how to read them and source where they came from.
 */
package com.renlalio.trident.app.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AppConfigEntity(
    var configName: String = "",
    @PrimaryKey
    var configId: Int = 0,
    configValueType: Int = 0,
    var configValue: String = "",
    configSource: String = ""
) : RealmObject() {
    var configType: Int = configValueType
    var source: String = configSource
}
