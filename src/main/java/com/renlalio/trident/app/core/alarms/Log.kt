package com.renlalio.trident.app.core.alarms

import com.renlalio.trident.app.frameworks.utils.Logger

/** The log the main view model's collectors write to. */
internal val LOG = Logger
