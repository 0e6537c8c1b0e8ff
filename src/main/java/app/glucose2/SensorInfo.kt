/*
 * Holds a sensor's identity and lifecycle values. The constructor arguments are copied once, in
 * init, into properties whose setters are private. After construction, only serialNumber,
 * deviceAddress and wearDuration can be read from outside, and none of the values can be changed
 * from outside.
 */
package app.glucose2

import java.time.ZonedDateTime

open class SensorInfo(serialNumber: String,
                 deviceAddress: String,
                 productType: Int,
                 localization: Int,
                 generation: Int,
                 hardwareVersion: String,
                 softwareVersion: String,
                 sensorActivationTimestampUTC: ZonedDateTime,
                 wearDuration: Int,
                 currentLifeCount: Int,
                 status: Int) {
	
	var serialNumber = ""
		get() = field
		private set

	var deviceAddress = ""
		get() = field
		private set

	private var productType = 0
		get() = field
		private set

	private var localization = 0
		get() = field
		private set

	private var generation = 0
		get() = field
		private set

	private var hardwareVersion = ""

	private var softwareVersion = ""

	/**
	 * Starts at the current time only as an initial value, which init always replaces with the
	 * constructor's timestamp.
	 */
	private var sensorActivationTimestampUTC = ZonedDateTime.now()
		get() = field
		private set

	/**
	 * The sensor's wear duration.
	 */
	var wearDuration = 0
		get() = field
		private set

	private var currentLifeCount = 0

	private var status = 0
		get() = field
		private set
	
	private var validityTime = 0
	
	/**
	 * Runs after the property initializers above, so each assignment overwrites the default
	 * declared with that property.
	 */
	init {
		this.serialNumber = serialNumber
		this.deviceAddress = deviceAddress
		this.productType = productType
		this.localization = localization
		this.generation = generation
		this.hardwareVersion = hardwareVersion
		this.softwareVersion = softwareVersion
		this.sensorActivationTimestampUTC = sensorActivationTimestampUTC
		this.wearDuration = wearDuration
		this.currentLifeCount = currentLifeCount
		this.status = status
	}

}
