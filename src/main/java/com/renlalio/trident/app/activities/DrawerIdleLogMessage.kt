/*
 * Lambda object that returns a constant log line for the drawer idle state.
 */
package com.renlalio.trident.app.activities

internal object DrawerIdleLogMessage : () -> String {
    override fun invoke(): String {
        return "Drawer is idle!"
    }
}
