package com.renlalio.trident.app.debug

import androidx.fragment.app.Fragment
import com.renlalio.trident.app.util.AppPreferences
import debugdrawer.DebugDrawer

/**
 * The debug panel of the end drawer, added only when AppPreferences.debugDrawerFlag() is enabled.
 * getInstance() gives the shared entry point that makes the panel and holds the mock settings.
 */
class DebugDrawerFragment : Fragment(), DebugDrawer {

    private var drawerOpen = false

    fun createFragment(): Fragment = DebugDrawerFragment()

    fun mockSettings(): MockSettings = MockSettings

    override fun onDrawerOpened() {
        drawerOpen = true
    }

    override fun onDrawerClosed() {
        drawerOpen = false
    }

    /** Debug switches that replace real data with mock data. */
    object MockSettings {
        private const val PREFKEY_MOCK_USER_ENABLED = "PREFKEY_DEBUG_MOCK_USER_ENABLED"

        fun isMockUserEnabled(): Boolean = AppPreferences.isEnabled(PREFKEY_MOCK_USER_ENABLED)
    }

    companion object {
        private val instance = DebugDrawerFragment()

        @JvmStatic
        fun getInstance(): DebugDrawerFragment = instance
    }
}
