package com.renlalio.trident.app.frameworks.mobileservices

/** A sensor device as the sensor service reports it. */
class MSDevice(val typeId: Int)
