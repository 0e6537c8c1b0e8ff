package com.renlalio.trident.app.ui.libreview.data

/** The part of the account's domain data the app reads: the serial number of the account's active sensor. */
class DomainData(val activeSensor: String?)
