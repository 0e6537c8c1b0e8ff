package com.renlalio.trident.app.ui.logbook.view

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    /**
     * Nothing is cached here; the store is fetched from the owner on each call.
     */
    override fun invoke(): ViewModelStore {
        // Resolves the owner held by the lazy delegate
        return ownerDelegate.value.viewModelStore
    }
}
