package com.renlalio.trident.app.util

/**
 * Thrown when the phone has too little free space to download and unpack a document (labeling,
 * agreement or manual) from the labeling server.
 */
class DeviceStorageFullException : Exception("Not enough free space on the device")
