package averageglucose

import com.renlalio.trident.app.views.charts.ChartData
import com.renlalio.trident.app.views.charts.ChartViewModel

/**
 * The average glucose chart model: the mean glucose (mg/dL) of each slot of the day, and of the
 * whole period.
 */
class AverageGlucoseViewModel(override val entries: List<ChartData>, val average: Double) : ChartViewModel<ChartData>
