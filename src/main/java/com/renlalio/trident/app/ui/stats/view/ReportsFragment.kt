/*
 * Hosts the reports screen, a tab strip over a view pager with one page per report name. The names
 * come from a string array and are cut to the sensor usage entry alone in masked mode. The
 * adapter, tabs and page listener are all wired in onViewCreated, and the page named by the launch
 * argument is selected last, once the pager has its pages. Each page selection logs an analytics
 * event and checks the matching navigation drawer item through the shared main view model. The
 * toolbar menu icon toggles the drawer, and back presses go through NavigationHelper.
 */
package com.renlalio.trident.app.ui.stats.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.ViewPager
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.common.UiEvent
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import app.ui.adapters.ReportPagerAdapter
import viewmodel.StatsReportsViewModel
import databinding.FragmentReportsBinding

/**
 * Receives toolbar callbacks as the toolbar's listener, so onNavigationClick and onActionClick run
 * on toolbar taps.
 */
class ReportsFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    private val statsReportsViewModel: StatsReportsViewModel by viewModels()
    private var reportsBinding: FragmentReportsBinding? = null
    /**
     * Ordered report names shown as pages, filled in onViewCreated; the position of a name is its
     * page index.
     */
    private var reportNameList: List<String>? = null

    /**
     * Turns a report name into a page index. indexOf gives -1 when the key is null or not in the
     * list; the 0 fallback is used only when the list itself is null.
     */
    private fun selectReport(selectedReportKey: String?) {
        reportsBinding?.viewPager?.currentItem = reportNameList?.indexOf(selectedReportKey) ?: 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering with this fragment as lifecycle owner keeps the callback active only while
        // the fragment is at least started and removes it on destroy, so back is taken over only
        // while this screen is shown.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment machinery adds the returned root to the
        // container itself.
        reportsBinding = FragmentReportsBinding.inflate(inflater, container, false)
        return reportsBinding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once for each view creation, so a change in masked mode shows only after the view
        // is rebuilt.
        val maskedMode = statsReportsViewModel.isMaskedMode()
        // In masked mode only the sensor usage report is listed
        reportNameList = context?.resources?.getStringArray(R.array.report_names)
            ?.filter { reportName ->
                if (maskedMode) {
                    // Matches against the localized string, so the array entry and this string
                    // must be identical in the current locale or masked mode lists no reports.
                    reportName == getString(R.string.navigation_drawer_sensor_usage)
                } else true
            }
        reportsBinding?.toolbar?.toolbarLayout?.setup(
            listener = this,
            titleResId = R.string.reports,
            iconResId = R.drawable.ic_menu
        )
        reportsBinding?.toolbar?.toolbarLayout?.setAccessibilityContentDescription(0)
        // childFragmentManager nests the report pages in this fragment.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach resumed, while
        // the others stop at started.
        reportsBinding?.let { binding ->
            binding.viewPager.adapter = ReportPagerAdapter(
                fragmentManager = childFragmentManager,
                behavior = FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
                resources = context?.resources,
                reportNamesList = reportNameList
            )
            // Builds the tabs from the adapter's pages and keeps the tab selection in step with
            // pager swipes.
            binding.tabLayout.setupWithViewPager(binding.viewPager)
            // Extra listener that moves the pager when a tab is tapped.
            binding.tabLayout.addOnTabSelectedListener(ViewPagerTabListener(binding.viewPager))
            binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    /*NOP*/
                }

                override fun onPageSelected(position: Int) {
                    // Positions are fixed indexes and are not looked up in reportNameList, so each
                    // case matches its report only while the list order matches these cases.
                    // Positions above 6 log nothing and check no drawer item.
                    when (position) {
                        0 -> { //Daily Patterns
                            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsDown.DailyPatterns.key)
                            tridentMainViewModel.checkDrawerMenuItem(
                                UiEvent.MenuSelected(
                                    menuId = R.id.navigation_item_daily_patterns
                                )
                            )
                        }
                        1 -> { //Time In Ranges
                            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsDown.TimeInRanges.key)
                            tridentMainViewModel.checkDrawerMenuItem(
                                UiEvent.MenuSelected(
                                    menuId = R.id.navigation_item_time_in_ranges
                                )
                            )
                        }
                        2 -> { //Low Glucose Events
                            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsDown.LowGlucoseEvents.key)
                            tridentMainViewModel.checkDrawerMenuItem(
                                UiEvent.MenuSelected(
                                    menuId = R.id.navigation_item_low_glucose
                                )
                            )
                        }
                        3 -> { //Average Glucose
                            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsDown.AverageGlucose.key)
                            tridentMainViewModel.checkDrawerMenuItem(
                                UiEvent.MenuSelected(
                                    menuId = R.id.navigation_item_average_glucose
                                )
                            )
                        }
                        4 -> { //Daily Graph
                            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsDown.DailyGraph.key)
                            tridentMainViewModel.checkDrawerMenuItem(
                                UiEvent.MenuSelected(
                                    menuId = R.id.navigation_item_daily_graph
                                )
                            )
                        }
                        5 -> { //GMI
                            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsDown.GMI.key)
                            tridentMainViewModel.checkDrawerMenuItem(
                                UiEvent.MenuSelected(
                                    menuId = R.id.navigation_item_gmi
                                )
                            )
                        }
                        6 -> { //Sensor Usage
                            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.ReportsDown.SensorUsage.key)
                            tridentMainViewModel.checkDrawerMenuItem(
                                UiEvent.MenuSelected(
                                    menuId = R.id.navigation_item_sensor_usage
                                )
                            )
                        }

                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    /*NOP*/
                }

            })
            // Runs after the adapter is set so the index falls within the pages that exist.
            selectReport(arguments?.getString(FRAGMENT_TO_LAUNCH_KEY))
        }
    }

    companion object {
        /**
         * Argument key whose string value is a report name, matched against reportNameList entries
         * to pick the first page.
         */
        const val FRAGMENT_TO_LAUNCH_KEY = "fragment_to_launch"
    }

    override fun onNavigationClick() {
        // The toolbar's menu icon opens or closes the navigation drawer through the shared main
        // view model.
        tridentMainViewModel.shouldToggleDrawer()
    }

    override fun onActionClick() {
        super.onActionClick()
    }

    private fun processBackPressed() {
        // While the callback is enabled it consumes the back press, so the default pop does not
        // run and the navController is handed to NavigationHelper instead.
        NavigationHelper.navigateToNavGraph(navController = navController)
    }
}
