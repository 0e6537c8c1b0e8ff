/*
 * Turns event-bus callbacks into Kotlin Flows for screens, and hands simple sensor lookups to the
 * database managers. Each flow builder registers a callback on the inherited eventBus under the
 * caller's receiverId for one event class. The callback filters the events and forwards them with
 * trySend, then finalizeFlow suspends the producer until the collector stops. flowOn moves that
 * producer work onto the inherited dispatcher.
 */
package com.renlalio.trident.app.repository

import com.renlalio.trident.app.core.AppCoreEvents.ACApplicationStateChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACCurrentReadingChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACPhoneStateChangeEvent
import com.renlalio.trident.app.core.AppCoreEvents.ACSensorStateChangeEvent
import com.renlalio.trident.app.core.state.application.ApplicationStatus
import com.renlalio.trident.app.database.managers.SensorDatabaseManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.alarms.events.AMEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorWarmingUpEvent
import glucose.DbHistoricalRecordsEvent as DBHistoricalRecordsAvailableEvent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * As a singleton object, all callers share one eventBus and one dispatcher from BaseRepository, so
 * receiverId is what tells one caller's registration from another's.
 */
object SensorBaseRepository : BaseRepository() {

    private val TAG: String = javaClass.name

    // Keeps the producer alive until its channel is closed, then cancels it.
    private suspend fun finalizeFlow(scope: ProducerScope<Any>, receiverId: String) {
        // awaitClose returns only once the channel is closed or the collecting coroutine is
        // cancelled, so each flow stays registered for as long as it is collected.
        scope.awaitClose { scope.cancel() }
        scope.invokeOnClose { "Closed Flow channel for receiverId $receiverId" }
    }

    fun getActiveSensor(): SensorEntity? = SensorDatabaseManager.getActiveSensor()

    fun getAlarmServiceEventsAsFlow(receiverId: String): Flow<Any> = callbackFlow<Any> {
        // trySend never suspends inside the bus callback: if the callbackFlow buffer is full, the
        // call fails and the event is lost rather than blocking the bus.
        eventBus.registerEvent(receiverId, AMEvent::class.java, false) { event ->
            trySend(event)
        }
        finalizeFlow(this, receiverId)
    }.flowOn(dispatcher)

    fun getBannerAndGraphEventsAsFlow(receiverId: String): Flow<Any> = callbackFlow<Any> {
        // Only the three listed ACEvent subtypes pass through; the when has no else branch, so any
        // other ACEvent is dropped silently.
        eventBus.registerEvent(receiverId, ACEvent::class.java, false) { event ->
            when (event) {
                is ACCurrentReadingChangeEvent -> trySend(event)
                is ACPhoneStateChangeEvent -> trySend(event)
                is ACSensorStateChangeEvent -> trySend(event)
            }
        }
        finalizeFlow(this, receiverId)
    }.flowOn(dispatcher)

    fun getDBHistoricalRecordsAvailableEventAsFlow(receiverId: String): Flow<Any> = callbackFlow<Any> {
        eventBus.registerEvent(receiverId, DBHistoricalRecordsAvailableEvent::class.java, false) { event ->
            if (event is DBHistoricalRecordsAvailableEvent) {
                trySend(event)
            }
        }
        finalizeFlow(this, receiverId)
    }.flowOn(dispatcher)

    fun hasActiveSensor(): Boolean = SensorDatabaseManager.hasActiveSensor()

    /** True while the sensor in use is still being activated, i.e. warming up, before its readings count. */
    fun isSensorWarmingUp(): Boolean = SensorEntityManager.isSensorWarmingUp()

    fun getSensorSignalLossAndAlarmServiceEventAsFlow(receiverId: String): Flow<Any> = callbackFlow<Any> {
        eventBus.registerEvent(receiverId, AMEvent::class.java, false) { event ->
            trySend(event)
        }
        finalizeFlow(this, receiverId)
    }.flowOn(dispatcher)

    // Forwards sensor state changes and the application states that matter to the sensor screens.
    fun getSensorStateEventsAsFlow(receiverId: String): Flow<Any> = callbackFlow<Any> {
        eventBus.registerEvent(receiverId, ACEvent::class.java, false) { event ->
            if (event is ACSensorStateChangeEvent) {
                trySend(event)
            } else if (event is ACApplicationStateChangeEvent) {
                // The ApplicationStatus value is emitted, not its event, so collectors get a mix
                // of ACSensorStateChangeEvent objects and bare enum values and must branch on
                // type. For example, APPSTATEPATCHWARMUP emits
                // ApplicationStatus.APPSTATEPATCHWARMUP, while any status not listed is dropped by
                // else.
                when (event.applicationStatus) {
                    ApplicationStatus.APPSTATEPATCHPAIRED -> trySend(ApplicationStatus.APPSTATEPATCHPAIRED)
                    ApplicationStatus.APPSTATEPATCHENDED -> trySend(ApplicationStatus.APPSTATEPATCHENDED)
                    ApplicationStatus.APPSTATEPATCHERROR -> trySend(ApplicationStatus.APPSTATEPATCHERROR)
                    ApplicationStatus.APPSTATEFIRSTINIT -> trySend(ApplicationStatus.APPSTATEFIRSTINIT)
                    ApplicationStatus.APPSTATELOGGEDIN -> trySend(ApplicationStatus.APPSTATELOGGEDIN)
                    ApplicationStatus.APPSTATENOPATCH -> trySend(ApplicationStatus.APPSTATENOPATCH)
                    ApplicationStatus.APPSTATEPATCHWARMUP -> trySend(ApplicationStatus.APPSTATEPATCHWARMUP)
                    else -> Unit
                }
            }
        }
        finalizeFlow(this, receiverId)
    }.flowOn(dispatcher)

    fun getWarmupCountDownAsFlow(receiverId: String): Flow<Any> = callbackFlow<Any> {
        eventBus.registerEvent(receiverId, AMSensorWarmingUpEvent::class.java, false) { event ->
            event as AMSensorWarmingUpEvent
            trySend(event)
        }
        finalizeFlow(this, receiverId)
    }.flowOn(dispatcher)
}
