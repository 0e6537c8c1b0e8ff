/*
 * Serves the statistics report pages to a fragment pager. The page count and the titles come
 * straight from the list of report names. Each page fragment is chosen by comparing its name with
 * localized menu strings, so the names must be built from the same resources.
 */
package app.ui.adapters

import android.content.res.Resources

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.renlalio.trident.app.ui.stats.DailySummaryFragment
import com.renlalio.trident.app.ui.stats.view.AverageGlucoseGraphFragment
import com.renlalio.trident.app.ui.stats.view.DailyPatternsFragment
import com.renlalio.trident.app.ui.stats.view.GlucoseManagementIndicatorFragment
import com.renlalio.trident.app.ui.stats.view.LowGlucoseGraphFragment
import com.renlalio.trident.app.ui.stats.view.SensorUsageFragment
import com.renlalio.trident.app.ui.stats.view.TimeInRangesGraphFragment
import com.freestylelibre3.app.es.R

class ReportPagerAdapter : FragmentPagerAdapter {
    private val resources: Resources?
    private val reportNamesList: List<String?>?

    constructor(fragmentManager: FragmentManager, behavior: Int, resources: Resources?, reportNamesList: List<String?>?) : super(fragmentManager, behavior) {
        this.resources = resources
        this.reportNamesList = reportNamesList
    }

    override fun getCount(): Int {
        return if (reportNamesList != null) reportNamesList!!.size else 0
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // With a null list the title is null, and an index past the end of the list throws from
        // List.get.
        return reportNamesList?.get(position)
    }

    override fun getItem(position: Int): Fragment {
        val s = reportNamesList?.get(position)
        // Branches are tried in order and compared by string equality, so the first resource whose
        // text equals the name wins, and each call builds a new fragment. If resources is null,
        // every branch value is null: only a null name matches, and it gets DailyPatternsFragment,
        // while any other name reaches the exception.
        return when (s) {
            resources?.getString(R.string.navigation_drawer_daily_patterns) -> DailyPatternsFragment.newInstance()
            resources?.getString(R.string.navigation_drawer_time_in_target) -> TimeInRangesGraphFragment.create()
            resources?.getString(R.string.navigation_drawer_low_glucose) -> LowGlucoseGraphFragment.create()
            resources?.getString(R.string.navigation_drawer_average_glucose) -> AverageGlucoseGraphFragment.newInstance()
            resources?.getString(R.string.navigation_drawer_daily_graph) -> DailySummaryFragment.newInstance()
            resources?.getString(R.string.menuGMI) -> GlucoseManagementIndicatorFragment.create()
            resources?.getString(R.string.navigation_drawer_sensor_usage) -> SensorUsageFragment.createDefault()
            else -> throw Exception("Fragment for $s not implemented yet!")
        }
    }
}
