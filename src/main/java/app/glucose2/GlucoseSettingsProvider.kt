/*
 * The user's glucose settings: the display unit, the target range and the reporting limits, the
 * last three in mg/dL. They live in the app's shared preferences once Bootstrapper has started
 * (before that, in memory, written through on the first access after start), so each read gives
 * the value last stored. Also builds the value lists of the settings and alarm pickers.
 */
package app.glucose2

import android.content.Context
import android.content.SharedPreferences
import app.units2.GlucoseUnit
import com.renlalio.trident.app.startup.Bootstrapper

object GlucoseSettingsProvider {

    private const val KEY_GLUCOSE_UNIT = "GlucoseSettingsUnit"
    private const val KEY_TARGET_LOW = "GlucoseSettingsTargetLow"
    private const val KEY_TARGET_HIGH = "GlucoseSettingsTargetHigh"
    private const val KEY_LOWEST_LIMIT = "GlucoseSettingsLowestLimit"
    private const val KEY_HIGHEST_LIMIT = "GlucoseSettingsHighestLimit"

    /**
     * Values used until the user sets one: the standard 70-180 mg/dL target range and the sensor's
     * 40-400 mg/dL measuring range as reporting limits.
     */
    const val DEFAULT_TARGET_LOW = 70
    const val DEFAULT_TARGET_HIGH = 180
    const val DEFAULT_LOWEST_LIMIT = 40
    const val DEFAULT_HIGHEST_LIMIT = 400

    /**
     * Values set before the preferences exist; moved into them on the first access after start.
     */
    private val pendingValues = LinkedHashMap<String, Int>()

    private fun preferences(): SharedPreferences? {
        val preferences = try {
            Bootstrapper.getSharedPreferences()
        } catch (e: UninitializedPropertyAccessException) {
            return null
        }
        if (pendingValues.isNotEmpty()) {
            val editor = preferences.edit()
            pendingValues.forEach { (key, value) -> editor.putInt(key, value) }
            editor.apply()
            pendingValues.clear()
        }
        return preferences
    }

    @Synchronized
    private fun read(key: String, default: Int): Int {
        val preferences = preferences() ?: return pendingValues[key] ?: default
        return preferences.getInt(key, default)
    }

    @Synchronized
    private fun write(key: String, value: Int) {
        val preferences = preferences()
        if (preferences == null) {
            pendingValues[key] = value
        } else {
            preferences.edit().putInt(key, value).apply()
        }
    }

    //region Unit

    /**
     * The display unit; mg/dL until one is set.
     */
    fun glucoseUnit(): GlucoseUnit =
        GlucoseUnit.fromSerializedValue(read(KEY_GLUCOSE_UNIT, GlucoseUnit.MG_PER_DECILITER.serializedValue))

    /** Same as glucoseUnit(). */
    @get:JvmName("currentGlucoseUnit")
    val glucoseUnit: GlucoseUnit
        get() = glucoseUnit()

    /** Same as glucoseUnit(). */
    fun getGlucoseUnit(): GlucoseUnit = glucoseUnit()

    /** Same as glucoseUnit(). */
    fun getUnit(): GlucoseUnit = glucoseUnit()

    /** Same as glucoseUnit(). */
    fun currentUnit(): GlucoseUnit = glucoseUnit()

    fun setGlucoseUnit(glucoseUnit: GlucoseUnit) {
        write(KEY_GLUCOSE_UNIT, glucoseUnit.serializedValue)
    }

    /**
     * The unit setting as it stands now, for its labels.
     */
    fun getGlucoseSettings(): GlucoseSettings = GlucoseSettings(glucoseUnit())

    /** Same as getGlucoseSettings(). */
    fun unitProvider(): GlucoseSettings = getGlucoseSettings()

    /**
     * A unit setting with the texts shown for it.
     */
    class GlucoseSettings(val glucoseUnit: GlucoseUnit) {
        /** The short unit label, "mg/dL" or "mmol/L". */
        fun getGlucoseUnitLabel(context: Context): String = glucoseUnit.getUnitLabel(context)

        /** The unit's name as the settings and uploads show it. */
        fun displayName(context: Context): String = glucoseUnit.getDisplayName(context)
    }

    //endregion

    //region Target range (mg/dL)

    fun getTargetLow(): Int = read(KEY_TARGET_LOW, DEFAULT_TARGET_LOW)

    fun getTargetHigh(): Int = read(KEY_TARGET_HIGH, DEFAULT_TARGET_HIGH)

    fun setTargetLow(mgdl: Int) {
        write(KEY_TARGET_LOW, mgdl)
    }

    fun setTargetHigh(mgdl: Int) {
        write(KEY_TARGET_HIGH, mgdl)
    }

    /** Same as getTargetLow(), as the target screen reads it. */
    val savedLowRange: Int
        get() = getTargetLow()

    /** Same as getTargetHigh(), as the target screen reads it. */
    val savedHighRange: Int
        get() = getTargetHigh()

    /** Same as setTargetLow. */
    fun storeLowRange(mgdl: Int) = setTargetLow(mgdl)

    /** Same as setTargetHigh. */
    fun storeHighRange(mgdl: Int) = setTargetHigh(mgdl)

    /** The target range's lower end, the lower bound of the custom time-in-range band. */
    fun customLowerLimit(): Int = getTargetLow()

    /** The target range's upper end, the upper bound of the custom time-in-range band. */
    fun customUpperLimit(): Int = getTargetHigh()

    /** The target range's lower end, the low threshold of the low glucose report. */
    fun getLowThreshold(): Int = getTargetLow()

    /** The target range's upper end, the high threshold of the low glucose report. */
    fun getHighThreshold(): Int = getTargetHigh()

    /** Same as getTargetLow(), for the device settings upload. */
    fun targetRangeLowInMgPerDl(): Int = getTargetLow()

    /** Same as getTargetHigh(), for the device settings upload. */
    fun targetRangeHighInMgPerDl(): Int = getTargetHigh()

    //endregion

    //region Reporting limits (mg/dL)

    fun getLowestLimit(): Int = read(KEY_LOWEST_LIMIT, DEFAULT_LOWEST_LIMIT)

    fun getHighestLimit(): Int = read(KEY_HIGHEST_LIMIT, DEFAULT_HIGHEST_LIMIT)

    fun setLowestLimit(mgdl: Int) {
        write(KEY_LOWEST_LIMIT, mgdl)
    }

    fun setHighestLimit(mgdl: Int) {
        write(KEY_HIGHEST_LIMIT, mgdl)
    }

    /** The lowest limit, the value the low reporting-limit picker starts on. */
    val lowRangeIndex: Int
        get() = getLowestLimit()

    /** The highest limit, the value the high reporting-limit picker starts on. */
    val highRangeIndex: Int
        get() = getHighestLimit()

    /** The lowest limit: values below it are shown as out of range. */
    fun minGlucoseRange(): Int? = getLowestLimit()

    /** The highest limit: values above it are shown as out of range. */
    fun maxGlucoseRange(): Int? = getHighestLimit()

    //endregion

    //region Picker values

    /**
     * min, min + step, ... up to max when a step lands on it. Example: 40, 50, 5 gives 40, 45, 50.
     * A step below 1 throws IllegalArgumentException.
     */
    fun generateRange(min: Int, max: Int, step: Int): List<Int> = (min..max step step).toList()

    /**
     * Like generateRange, but max is always the last value, even when the steps pass it by.
     * Example: 222, 277, 8 gives 222, 230, ..., 270, 277.
     */
    fun generateRangeFromBounds(min: Int, max: Int, step: Int): List<Int> {
        val values = generateRange(min, max, step)
        return if (values.isNotEmpty() && values.last() != max) values + max else values
    }

    /** Same as generateRange. */
    fun buildRange(min: Int, max: Int, step: Int): List<Int> = generateRange(min, max, step)

    /** Same as generateRange. */
    fun getValuesInRange(min: Int, max: Int, step: Int): List<Int> = generateRange(min, max, step)

    //endregion
}
