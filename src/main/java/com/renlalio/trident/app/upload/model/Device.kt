/*
 * Plain holder of device identity fields; all of them are private and it declares no members.
 */
package com.renlalio.trident.app.upload.model

class Device(
    private val modelName: String,
    private val hardwareDescriptor: String,
    private val osVersion: String,
    private val uniqueIdentifier: String,
    private val osType: String,
    private val hardwareName: String
) {

}
