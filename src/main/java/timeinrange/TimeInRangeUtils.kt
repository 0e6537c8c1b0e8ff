package timeinrange

import android.content.Context
import androidx.core.content.ContextCompat
import app.glucose2.GlucoseSettingsProvider
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import kotlin.math.roundToInt

/**
 * The ranges of the time in ranges report (mg/dL) and the share of readings in each. The bounds
 * are the standard ones, or for the custom report the standard ones with the user's target range
 * in place of the standard target: below the first bound, from it up to under the second, from the
 * second up to and including the third, then each next bound inclusive, and above the last.
 */
object TimeInRangeUtils {

    fun bounds(custom: Boolean): IntArray {
        val bounds = AppCountryResolver.StandardRange.bounds()
        if (!custom) return bounds
        val low = GlucoseSettingsProvider.customLowerLimit()
        val customBounds = mutableListOf(bounds[0], bounds[1])
        if (low > bounds[1] && low < bounds[2]) customBounds.add(low - 1)
        customBounds.add(minOf(GlucoseSettingsProvider.customUpperLimit(), bounds[2]))
        customBounds.add(bounds[3])
        customBounds.add(bounds[4])
        return customBounds.toIntArray()
    }

    private fun rangeOf(value: Double, bounds: IntArray): Int {
        if (value < bounds[0]) return 0
        if (value < bounds[1]) return 1
        if (value <= bounds[2]) return 2
        for (i in 3 until bounds.size) {
            if (value <= bounds[i]) return i
        }
        return bounds.size
    }

    /** The rounded percent of the readings in each range, lowest range first. */
    fun calculateRoundedPercents(readings: List<GlucoseReadingEntity>, custom: Boolean): List<Int> {
        val bounds = bounds(custom)
        val counts = IntArray(bounds.size + 1)
        readings.forEach { counts[rangeOf(it.historicGlucose, bounds)]++ }
        return counts.map { if (readings.isEmpty()) 0 else (it * 100f / readings.size).roundToInt() }
    }

    /** One colour per range: very low, low, target, high and very high by where the range lies. */
    fun getBinColors(context: Context?, custom: Boolean): List<Int> {
        val bounds = bounds(custom)
        val targetLow = if (custom) GlucoseSettingsProvider.customLowerLimit() else bounds[1]
        val targetHigh = if (custom) minOf(GlucoseSettingsProvider.customUpperLimit(), bounds[2]) else bounds[2]
        val colors = (0..bounds.size).map { range ->
            val lowest = if (range == 0) 0 else bounds[range - 1] + (if (range > 2) 1 else 0)
            when {
                range == 0 -> R.color.report_range_very_low
                lowest < targetLow -> R.color.report_range_low
                lowest <= targetHigh -> R.color.report_range_target
                lowest <= bounds[3] -> R.color.report_range_high
                else -> R.color.report_range_very_high
            }
        }
        return colors.map { if (context == null) 0 else ContextCompat.getColor(context, it) }
    }
}
