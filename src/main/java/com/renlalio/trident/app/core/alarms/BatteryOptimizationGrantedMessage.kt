/*
 * Supplies a fixed log message as a function object, built when invoked.
 */
package com.renlalio.trident.app.core.alarms

internal object BatteryOptimizationGrantedMessage : () -> String {
    override fun invoke(): String = "Permission Granted for BatteryOptimization"
}
