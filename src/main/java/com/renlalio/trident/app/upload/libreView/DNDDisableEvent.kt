package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.frameworks.eventbus.Event

/** Sent once Do Not Disturb has been turned off and the held-back services resumed. */
class DNDDisableEvent : Event()
