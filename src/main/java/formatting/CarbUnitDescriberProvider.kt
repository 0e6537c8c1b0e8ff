package formatting

import app.units2.CarbUnit
import com.freestylelibre3.app.es.R

/** The label shown beside the carb field for a carb unit. */
object CarbUnitDescriberProvider {
    @JvmStatic
    fun mapToStringResult(unit: CarbUnit): Int =
        if (unit == CarbUnit.SERVINGS) R.string.carbUnitServings else R.string.carbUnitGrams
}
