package com.renlalio.trident.app.startup

import java.util.Date

/** Keeps what the next app start needs to know about the started sensor. */
interface AppStartListener {
    fun setSensorEndingAt(activationTime: Date, wearDuration: Int)
}
