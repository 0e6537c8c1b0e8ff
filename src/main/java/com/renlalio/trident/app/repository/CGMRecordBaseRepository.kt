/*
 * Turns Libre 3 fast-data and historical-reading events from the event bus into Flows, registering
 * a bus callback under the caller's receiverId each time a flow is collected. The callback's
 * handler checks the event type and pushes matching events into the producer channel, while
 * finalizeFlow keeps the builder suspended until collection ends. Both flows run their producer on
 * the Default dispatcher through flowOn.
 */
package com.renlalio.trident.app.repository

import android.util.Log
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3FastDataEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3HistoricalReadingEvent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

object CGMRecordBaseRepository : BaseRepository() {

    private val TAG = javaClass.name

    fun getFastDataAsFlow(receiverId: String): Flow<Any> = callbackFlow {
        bus.registerEvent(
            receiverId, MSLibre3FastDataEvent::class.java,
            false
        ) { event: Any ->  handleFastDataEvent(this, event) }

        finalizeFlow(this, receiverId)
    }.flowOn(dispatcher)

    fun getHistoricalReadingAsFlow(receiverId: String): Flow<Any> = callbackFlow {
        bus.registerEvent(
            receiverId, MSLibre3HistoricalReadingEvent::class.java,
            false
        ) { event: Any ->  handleHistoricalReadingEvent(this, event) }

        finalizeFlow(this, receiverId)
    }.flowOn(dispatcher)


    /**
     * awaitClose suspends the producer until the channel is closed or the collector cancels, which
     * keeps the registered callback able to send; the invokeOnClose handler is attached only after
     * that returns.
     */
    private suspend fun finalizeFlow(scope: ProducerScope<Any>, receiverId: String) {
        scope.awaitClose {
            // When the Flow is closed, cancel the scope to clean up any ongoing operations and resources associated with this scope
            scope.cancel()
        }
        scope.invokeOnClose {
            Log.i(TAG, "Closed Flow channel for receiverId $receiverId")
        }
    }

    private fun handleFastDataEvent(scope: ProducerScope<Any>, event: Any) {
        if (event is MSLibre3FastDataEvent) {
            val lifeCount = event.lifeCount
            Log.i(TAG, "MSLibre3FastDataEvent lifeCount $lifeCount")
            // trySendBlocking blocks the bus callback's thread while the channel buffer is full,
            // rather than dropping the event.
            scope.trySendBlocking(event)
        }
    }

    private fun handleHistoricalReadingEvent(scope: ProducerScope<Any>, event: Any) {
        if (event is MSLibre3HistoricalReadingEvent) {
            // firstOrNull gives a null lifeCount for an empty batch, so empty batches are still
            // logged and sent.
            val lifeCount = event.data.firstOrNull()?.lifeCount
            val listSize = event.data.size

            Log.i(TAG, "MSLibre3HistoricalReadingEvent sending: lifeCount:$lifeCount, $listSize")
            scope.trySendBlocking(event)
        }
    }

}
