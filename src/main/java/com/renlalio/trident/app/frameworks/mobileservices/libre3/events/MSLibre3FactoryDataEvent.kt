/*
 * The sensor's factory data, read once after it starts.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3FactoryDataEvent(val serialNumber: String, val factoryData: ByteArray) : MSLibre3Event()
