/*
 * Adapts any producer into a ViewModelStoreOwner producer by casting its result, which throws if
 * it is null or not an owner.
 */
package com.renlalio.trident.app.ui.logbook.view

import androidx.lifecycle.ViewModelStoreOwner

class OwnerProducer<T>(private val ownerProducer: () -> T?) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer.invoke() as ViewModelStoreOwner
    }
}
