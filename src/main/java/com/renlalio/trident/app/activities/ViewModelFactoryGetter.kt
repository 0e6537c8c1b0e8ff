/*
 * Returns the main view model factory held by Bootstrapper, reading it on each call.
 */
package com.renlalio.trident.app.activities

import androidx.lifecycle.ViewModelProvider
import com.renlalio.trident.app.startup.Bootstrapper

internal object ViewModelFactoryGetter : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return Bootstrapper.tridentMainViewModelFactory
    }
}
