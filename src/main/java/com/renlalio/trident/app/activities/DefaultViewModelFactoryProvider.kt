/*
 * Supplies the activity's default ViewModel factory on demand, reading the property again on each
 * invoke call instead of capturing it once.
 */
package com.renlalio.trident.app.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
