package app.glucose2

enum class SensorLifeState(val rawValue:Int) {
  /**
   * Missing state. Also used when a raw value matches no state.
   */
  MISSING(1),
	/**
	 * Warmup state.
	 */
  WARMUP(2),
	/**
	 * Ready state.
	 */
	READY(3),
	/**
	 * Expired state.
	 */
	EXPIRED(4),
	/**
	 * Active state.
	 */
	ACTIVE(5),
	/**
	 * Ended state.
	 */
	ENDED(6),
	/**
	 * Indication that the sensor's insertion has failed.
	 */
	INSERTION_FAILED(7);
  
  
  companion object {
    /**
     * Null and any unknown raw value map to MISSING, so the result cannot tell these apart from a
     * raw 1.
     */
    fun fromRawValue(integer: Int?):SensorLifeState {
	    return values().find {
			    it.rawValue == integer
		    } ?: MISSING
    }
  }
}
