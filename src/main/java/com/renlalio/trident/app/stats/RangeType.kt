package com.renlalio.trident.app.stats

/**
 * How a report's period is placed in time: LOCAL ends it at the phone's current time.
 */
enum class RangeType {
    LOCAL
}
