package com.renlalio.trident.app.frameworks.ui.activities

/** App-wide lifecycle changes reported by [AbbottActivityLifecycleMonitor]. */
interface AbbottActivityLifecycleListener {
    fun onAppOpened()
    fun onAppClosed()
    fun onAppGotoForeground()
    fun onAppGotoBackground()
}
