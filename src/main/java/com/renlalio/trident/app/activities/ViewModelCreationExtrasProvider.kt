/*
 * Supplies CreationExtras for creating a ViewModel. It uses the producer's result when a producer
 * exists and returns non-null, and otherwise falls back to the activity's default extras.
 */
package com.renlalio.trident.app.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProvider(private val extrasProducer: (() -> CreationExtras?)?, private val activity: ComponentActivity) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
