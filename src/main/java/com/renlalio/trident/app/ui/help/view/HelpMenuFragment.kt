/*
 * Shows the help menu as a list built from the view model's uiModel rows, where each row carries
 * an item type, a navigation action id and an optional bundle. A tap on a row first records
 * analytics and updates the shared CurrentScreenTracker, then either stops for header rows or
 * navigates by the row's action id. The apply-sensor row instead opens a sensor selection bottom
 * sheet when a configuration flag allows it. A true openAlarmTutorial argument redirects once to
 * the alarm tutorial before the menu is built. The back button hands off to NavigationHelper
 * rather than popping normally.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.help.adapter.HelpAdapter
import com.renlalio.trident.app.ui.help.viewModel.HelpViewModel2
import com.renlalio.trident.app.ui.physical.view.SelectSensorBottomSheetFragment
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.RecyclerItemClickListener
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import databinding.HelpMenuBinding
import helpdata.CurrentScreenTracker

class HelpMenuFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Fully qualified class name, used as the log tag when an unknown action id reaches
     * trackHelpAction.
     */
    private val TAG = HelpMenuFragment::class.java.name
    private val helpManager = CurrentScreenTracker
    private lateinit var binding: HelpMenuBinding
    /**
     * Supplies the openAlarmTutorial flag read in onViewCreated.
     */
    private val args: HelpMenuFragmentArgs by navArgs()

    /**
     * Scoped to this fragment, so the consumed flag and uiModel are kept when the view is
     * recreated while this fragment instance lives.
     */
    private val helpViewModel: HelpViewModel2 by viewModels()


    private lateinit var adapter: HelpAdapter

    /**
     * Picks an analytics event and a tracker screen type from the tapped row's action id. Nearly
     * every branch sets the tracker to Idle; the OS compatibility row sets OSCompatibility and the
     * safety row sets SafetyInfo. A position outside uiModel throws before any branch runs, and an
     * action id with no branch is only logged.
     */
    private fun trackHelpAction(position: Int) {
        when (helpViewModel.uiModel[position].actionId) {
            R.id.action_helpFragment_to_AlarmTutorialFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.AlarmsHelp.key)
            }
            R.id.action_helpFragment_to_applySensorTutorialFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.HowToApplyASensor.key)
            }
            R.id.action_helpFragment_to_startSensorTutorialFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.HowToScanASensor.key)
            }
            R.id.action_helpFragment_to_PhoneWarningsNoticeFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.PhoneWarnings.key)
            }
            R.id.action_helpFragment_to_userManualFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.UsersManual.key)
            }
            R.id.action_helpFragment_to_quickReferenceGuide -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.QuickReferenceGuide.key)
            }
            R.id.action_helpFragment_to_quickStartGuide -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.QuickStartGuide.key)
            }
            R.id.action_helpFragment_to_OSCompatibilityFragment -> {
                // This branch also notifies the shared main view model. Its analytics event
                // carries a bundle with origin set to help, unlike the others.
                tridentMainViewModel.startOSCompatibilityFragmentFromTridentMainActivity(false)
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.OSCompatibility)
                val bundle = Bundle()
                bundle.putString("origin","help")
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.OSCompatibility.key, bundle)
            }
            R.id.action_helpFragment_to_CompatibleSensorsFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.CompatibleSensors.key)
            }
            R.id.action_helpFragment_to_EventLogFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.EventLog.key)
            }
            R.id.action_helpFragment_to_GlucoseReadingTutorialFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.GlucoseReadings.key)
            }
            R.id.action_helpFragment_to_HipaaAuthorizationFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.HIPAA.key)
            }
            R.id.action_helpFragment_to_PrivacyNoticeFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.PrivacyNotice.key)
            }
            R.id.action_helpFragment_to_TermsOfUseFragment -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.TermsOfUse.key)
            }
            R.id.action_helpFragment_to_productInsert -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.Idle)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.ProductInsert.key)
            }
            R.id.action_helpFragment_to_safetyInformation -> {
                helpManager.setCurrentScreen(CurrentScreenTracker.ScreenType.SafetyInfo)
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Help.SafetyInformation.key)
            }
            else -> Logger.error(TAG, "helpScreenAnalytics unknown actionID position $position")
        }
    }

    /**
     * The inclusive popUpTo removes the help menu itself from the back stack. Back from the
     * tutorial therefore does not return to this menu entry and its openAlarmTutorial argument.
     */
    private fun navigateToTutorial(destinationId: Int) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.helpMenuFragment, true)
            .build()
        navController.navigateTo(destinationId, null, navOptions)
    }

    /**
     * The adapter and the click handler both index the same uiModel list, so a click position maps
     * directly to its row.
     */
    private fun setupRecyclerView() {
        val helpList = helpViewModel.uiModel
        adapter = HelpAdapter(helpList)
        binding.helpRecyclerView.layoutManager = LinearLayoutManager(context)
        // Row changes are not expected to resize the RecyclerView itself, so it can skip relayout
        // of its own bounds.
        binding.helpRecyclerView.setHasFixedSize(true)
        binding.helpRecyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.helpRecyclerView.adapter = adapter

        // Click handling
        val onItemClick = object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                onHelpItemClick(position)
            }

            override fun onItemLongClick(view: View, position: Int) {
                // nothing
            }
        }
        // Clicks come from a touch listener on the RecyclerView rather than from the adapter. Long
        // clicks are received but ignored.
        binding.helpRecyclerView.addOnItemTouchListener(
            RecyclerItemClickListener(
                context,
                binding.helpRecyclerView,
                onItemClick
            )
        )
    }

    /**
     * Back does not pop this fragment. NavigationHelper decides the destination from the
     * NavController.
     */
    private fun processBackPressed() {
        NavigationHelper.navigateToNavGraph(navController)
    }

    /**
     * Analytics run before the header check, so header rows also pass through trackHelpAction.
     * Only non-header rows navigate.
     */
    fun onHelpItemClick(position: Int) {
        trackHelpAction(position)
        if (helpViewModel.uiModel[position].itemType == TITLE_HEADER) return
        if ( helpViewModel.uiModel[position].actionId == R.id.action_helpFragment_to_applySensorTutorialFragment){
            // The config value is turned into a string and then parsed with toBoolean, which is
            // true only for "true" in any letter case. A null value becomes "null", and "yes" or
            // "1" also give false, so the plain navigation path is taken.
            val isSensorSelectionSupported = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.SelectSensorSupport.toString()).toString().toBoolean()
            if(isSensorSelectionSupported){
                val fragmentManager = requireActivity().supportFragmentManager
                // Only show the sheet if it is not already on screen
                if (fragmentManager.findFragmentByTag("Select Sensor Dialog")?.isVisible != true) {
                    SelectSensorBottomSheetFragment().show(fragmentManager, "Select Sensor Dialog")
                }

            }else{
                // Without sensor selection, the apply-sensor row navigates like any other row,
                // using its own action id and bundle.
                navController.navigateTo(helpViewModel.uiModel[position].actionId, helpViewModel.uiModel[position].bundle)
            }
        } else {
            navController.navigateTo(helpViewModel.uiModel[position].actionId, helpViewModel.uiModel[position].bundle)
        }
    }


    override fun onNavigationClick() {
        // The toolbar's navigation icon opens or closes the drawer through the shared main view
        // model.
        tridentMainViewModel.shouldToggleDrawer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Register process back pressed
        requireActivity().onBackPressedDispatcher.addCallback(this) { processBackPressed() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself.
        binding = HelpMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The consumed flag is set before navigating, so a recreated view does not redirect again.
        // The return skips toolbar and list setup, since this fragment is popped right away.
        if (args.openAlarmTutorial && !helpViewModel.getOpenAlarmTutorialConsumed()) {
            helpViewModel.setOpenAlarmTutorialConsumed(true)
            navigateToTutorial(R.id.alarmTutorialFragment)
            return
        }
        // The fragment passes itself as the toolbar listener, which routes the menu icon tap to
        // onNavigationClick.
        with(binding.toolbar.toolbarLayout) {
            // init AppToolbar
            setup(
                this@HelpMenuFragment,
                R.string.help,
                R.drawable.ic_menu
            )
            setAccessibilityContentDescription(0)
        }
        setupRecyclerView()
    }

    companion object {
        /**
         * These are the itemType values of uiModel rows; onHelpItemClick compares against
         * TITLE_HEADER to stop header rows from navigating.
         */
        const val TITLE_HEADER = 0
        const val TITLE_LINK = 1
    }
}
