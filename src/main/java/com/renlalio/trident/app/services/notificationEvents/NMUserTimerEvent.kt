package com.renlalio.trident.app.services.notificationEvents

import com.renlalio.trident.app.frameworks.eventbus.Event

/** Sent when a user's timer reminder has fired, so screens showing reminders refresh. */
class NMUserTimerEvent : Event()
