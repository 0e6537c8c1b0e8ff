/*
 * Wraps a throwable and reports only the throwable's toString.
 */
package com.renlalio.trident.app.repository

class ThrowableWrapper(throwable: Throwable) {
    private val throwable: Throwable = throwable

    override fun toString(): String = throwable.toString()
}
