/*
 * Produces CreationExtras on demand, preferring the caller's producer and touching the lazy owner
 * only when that producer is absent or returns null.
 */
package com.renlalio.trident.app.ui.logbook.view

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> CreationExtras {

    override fun invoke(): CreationExtras {

        // Copied to a local so the null check smart-casts the nullable function property.
        val extrasProducer = extrasProducer
        if (extrasProducer != null) {
            val extras = extrasProducer.invoke()
            if (extras != null) {
                return extras
            }
        }

        // Falls back to the owner's default extras, then to empty extras
        val owner = ownerDelegate.value as? HasDefaultViewModelProviderFactory
        var extras: CreationExtras?
        if (owner != null) {
            extras = owner.defaultViewModelCreationExtras
        } else {
            extras = null
        }
        if (extras == null) {
            // Covers owners without default factory support, so the result is never null.
            extras = CreationExtras.Empty
        }

        return extras
    }
}
