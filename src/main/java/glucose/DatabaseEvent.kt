/*
 * Base of the events the database side sends once it has stored something: a reading, a sensor
 * activation, a batch of historic readings.
 */
package glucose

import com.renlalio.trident.app.frameworks.eventbus.Event

open class DatabaseEvent : Event()
