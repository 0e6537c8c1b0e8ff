/*
 * Supplies the analytics storage backend: a singleton StorageProvider whose getStorage builds a
 * StorageImpl from the store, write key and IO dispatcher.
 */
package com.segment.analytics.kotlin.core.utilities

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.Storage
import com.segment.analytics.kotlin.core.StorageProvider
import kotlinx.coroutines.CoroutineDispatcher
import sovran.kotlin.Store

object a_2 : StorageProvider {
    override fun getStorage(
        analytics: Analytics,
        store: Store,
        writeKey: String,
        ioDispatcher: CoroutineDispatcher,
        application: Any,
    ): Storage {
        // The analytics and application arguments are not passed to StorageImpl.
        return StorageImpl(store, writeKey, ioDispatcher)
    }
}
