package com.renlalio.trident.app.frameworks.mobileservices.libre3

/** The sensor service's answer to an activation request: whether the sensor is activated, and the error code when not. */
class MSLibre3ActivationResponse(val isActivated: Boolean, val errorCode: Int, val nfcStats: String?)
