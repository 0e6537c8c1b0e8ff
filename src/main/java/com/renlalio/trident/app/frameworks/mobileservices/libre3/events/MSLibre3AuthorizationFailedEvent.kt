/*
 * The sensor refused the app's authorization.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

class MSLibre3AuthorizationFailedEvent : MSLibre3Event()
