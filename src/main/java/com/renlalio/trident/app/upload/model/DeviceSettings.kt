/*
 * Mutable container for the device settings sent with an upload; both JSON objects start empty.
 */
package com.renlalio.trident.app.upload.model

import com.google.gson.JsonObject

class DeviceSettings  {
    var firmwareVersion: String? = null
    var timestamp: String? = null
    var factoryConfig: JsonObject = com.google.gson.JsonObject()
    var miscellaneous: JsonObject = com.google.gson.JsonObject()
}
