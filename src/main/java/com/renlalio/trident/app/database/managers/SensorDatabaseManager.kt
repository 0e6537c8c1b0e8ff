/*
 * Answers which stored sensor is the active one for the repositories. The active sensor is the one
 * SensorEntityManager takes as current from the sensor events.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.entities.SensorEntity

object SensorDatabaseManager {

    /** A detached copy of the active sensor, or null when there is none. */
    fun getActiveSensor(): SensorEntity? = SensorEntityManager.getActiveSensor()

    fun hasActiveSensor(): Boolean = getActiveSensor() != null
}
