package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.frameworks.eventbus.Event

/** The upload server's sensor transition status (0 normal, 20 attention needed). */
class SensorTransitionFeatureEvent(val status: Int) : Event()
