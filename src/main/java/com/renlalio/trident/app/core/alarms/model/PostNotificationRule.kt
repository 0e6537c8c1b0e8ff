package com.renlalio.trident.app.core.alarms.model

/** When an alarm check posts the alarms-unavailable notification. */
enum class PostNotificationRule {
    /** Only when the failed conditions differ from the previous check. */
    PostIfChangeFromLastCheck
}
