package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.frameworks.eventbus.Event

/** Sent when the account is signed out by the server and connected apps are turned off. */
class DisableConnectedAppsAndSignOut : Event()
