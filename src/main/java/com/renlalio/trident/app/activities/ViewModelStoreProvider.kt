/*
 * Supplies the activity's ViewModelStore on demand, reading the property again on every invoke
 * call.
 */
package com.renlalio.trident.app.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
