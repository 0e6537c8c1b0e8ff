/*
 * Base of the events of the Libre 3 sensor service.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

import com.renlalio.trident.app.frameworks.mobileservices.MSEvent

open class MSLibre3Event : MSEvent()
