package com.renlalio.trident.app.ui.settings.viewModel

import androidx.lifecycle.ViewModel
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager

/** State shared by the screens of settings_graph. */
class SettingsViewModel(
    private val libreAccountManager: LibreAccountManager = Bootstrapper.libreAccountManager,
) : ViewModel() {

    /** True when a LibreView account is linked to this app. */
    fun hasAccount(): Boolean = libreAccountManager.isAccountLinked()
}
