package com.renlalio.trident.app.services.notificationEvents

import com.renlalio.trident.app.frameworks.eventbus.Event

/** Sent when a user's alarm reminder has fired, so screens showing reminders refresh. */
class NMUserReminderEvent : Event()
