package com.renlalio.trident.app.frameworks.mobileservices

/** The level of a log line that the sensor service hands to the app. */
enum class MSLogType { DEBUG, INFO, WARNING, ERROR }
