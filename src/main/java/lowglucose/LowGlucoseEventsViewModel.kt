package lowglucose

import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ChartViewModel

/**
 * The low glucose report's model: the number of low glucose events that started in each slot of
 * the day, and in the whole period.
 */
class LowGlucoseEventsViewModel(override val entries: List<ChartData>, val eventCount: Int) : ChartViewModel<ChartData>
