/*
 * Base event type whose toString gives the bare class name, such as LVDataUploadEvent.
 */
package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.frameworks.eventbus.Event

open class LVEvent : Event() {
    override fun toString(): String {
        return javaClass.simpleName
    }
}
