/*
 * Guards an event storage provider with a closed flag: once close has run, adding, deleting and
 * offline recovery each log a warning and return without touching storage. Offline recovery copies
 * every stored event into one batch and publishes it as an EventBatch on the given publisher.
 */
package app.core

import com.braze.support.BrazeLogger.Priority.V
import com.braze.support.BrazeLogger.Priority.W
import com.braze.support.BrazeLogger.brazelog

internal class EventStorageManager(private val brazeEventStorageProvider: EventStorage) {
  private var isClosed = false

  fun addEvent(event: BrazeEvent) {
    if (isClosed) {
      brazelog(W) { "Storage manager is closed. Not adding event: $event" }
      return
    }
    brazeEventStorageProvider.addEvent(event)
  }

  fun deleteEvents(events: Set<BrazeEvent>) {
    if (isClosed) {
      brazelog(W) { "Storage manager is closed. Not deleting events: $events" }
      return
    }
    brazeEventStorageProvider.deleteEvents(events)
  }

  /**
   * The flag is set before the provider is closed, so any call made after close never reaches the
   * provider.
   */
  fun close() {
    isClosed = true
    brazeEventStorageProvider.close()
  }

  fun startOfflineRecovery(internalEventPublisher: EventPublisher) {
    if (isClosed) {
      brazelog(W) { "Storage manager is closed. Not starting offline recovery." }
      return
    }
    brazelog { "Started offline event recovery task." }
    val brazeEvents = brazeEventStorageProvider.allEvents.toList()
    brazelog(V) { "Adding events to dispatch from storage: $brazeEvents" }
    internalEventPublisher.publish(EventBatch.fromEvents(brazeEvents), EventBatch::class.java)
  }
}
