/*
 * Wraps a fixed Fragment as a no-argument function that always returns that same instance.
 */
package com.renlalio.trident.app.ui.logbook.view

import androidx.fragment.app.Fragment

class FragmentProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
