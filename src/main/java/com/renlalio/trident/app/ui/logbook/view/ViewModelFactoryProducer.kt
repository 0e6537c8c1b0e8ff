/*
 * Supplies the ViewModelProvider.Factory only when invoked; reading the lazy owner delegate there
 * means the owner is resolved at first lookup rather than at construction.
 */
package com.renlalio.trident.app.ui.logbook.view

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelFactoryProducer(private val fragment: Fragment, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {

        // Uses the owner's default factory, else the fragment's
        val owner = ownerDelegate.value as? HasDefaultViewModelProviderFactory

        var factory: ViewModelProvider.Factory?
        if (owner != null) {
            factory = owner.defaultViewModelProviderFactory
        } else {
            factory = null
        }
        if (factory == null) {
            // Reached when the owner does not implement HasDefaultViewModelProviderFactory, so the
            // returned factory is never null.
            factory = fragment.defaultViewModelProviderFactory
        }

        return factory
    }
}
