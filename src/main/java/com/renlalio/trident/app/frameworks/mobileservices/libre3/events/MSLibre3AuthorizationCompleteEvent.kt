/*
 * The app is authorized with the sensor; wrappedkAuth is the wrapped key the app keeps to
 * reconnect.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3AuthorizationCompleteEvent(val wrappedkAuth: ByteArray) : MSLibre3Event()
