/*
 * Shows the alarm tutorial as swipeable pages in a ViewPager2 with a page indicator, under a
 * toolbar whose back arrow either opens the alarms graph or goes back, depending on the
 * openAlarmTutorial navigation argument. onCreateView inflates the binding first, and
 * onViewCreated then sets up the toolbar and the pager from it. The pager's callback sends each
 * page change to the analytics manager as a forward or backward slide, skipping the first
 * selection after setup. Destroying the view sends a tutorial-complete event. The two pager state
 * fields are shared between setupViewPager, which resets them, and the page callback, which
 * updates them.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsInfo.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.widget.ViewPager2
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.tutorials.alarmsInfo.adapter.AlarmTutorialAdapter
import com.renlalio.trident.app.ui.tutorials.alarmsInfo.viewModel.AlarmTutorialViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import databinding.AlarmTutorialBinding

/**
 * Class for managing the alarm tutorial process.
 * It holds the view pager with the tutorial steps.
 */
class AlarmTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    // region Vars And Properties
    private val alarmTutorialViewModel: AlarmTutorialViewModel by viewModels()
    /**
     * Read lazily from the fragment's arguments; only openAlarmTutorial is used, and only by the
     * toolbar back action.
     */
    private val args: AlarmTutorialFragmentArgs by navArgs()
    /**
     * Assigned in onCreateView, so setupToolbar and setupViewPager must run after it, as they do
     * from onViewCreated.
     */
    private lateinit var binding: AlarmTutorialBinding
    /**
     * Last position seen by the page callback; a new position lower than this counts as a slide
     * back.
     */
    private var previousPosition = 0
    /**
     * Becomes true after the first page selection and is reset whenever the pager is set up.
     */
    private var avoidDefaultSelection = false
    // endregion

    // region Lifecycle Override Methods
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupViewPager()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = AlarmTutorialBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs on every view teardown, so the completion event is sent whenever the view is
        // destroyed, whichever page was reached.
        ServiceDirectory.INSTANCE.analyticsManager.event(
            keyName = AnalyticsKeys.AlarmsConfigurations.CompleteAlarmsTutorial.key,
        )
    }
    // endregion

    // region Helper Methods
    /**
     * Method for configuring the top app toolbar.
     */
    private fun setupToolbar() {
        with(binding) {
            toolbar.toolbarLayout
                .setup(
                    this@AlarmTutorialFragment,
                    R.string.alarms_tutorial_receive_alarms,
                    R.drawable.ic_arrow_back,
                )
        }
    }

    /**
     * Method for configuring the tutorial's view pager, set the adapter and indicator.
     */
    @Suppress("MagicNumber")
    private fun setupViewPager() {
        // Both fields live on the fragment, not the view, so they are reset here for a recreated
        // view. Otherwise the new pager's first selection would be logged and compared against a
        // stale position.
        avoidDefaultSelection = false
        previousPosition = 0
        with(binding) {
            alarmTutorialViewPager.adapter = AlarmTutorialAdapter(
                context = requireContext(),
                alarmTutorialList = alarmTutorialViewModel.uiModel,
            )
            alarmTutorialIndicator.setViewPager(alarmTutorialViewPager)
            alarmTutorialViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)

                    // The first selection after setup is only used to arm the flag, so it is not
                    // logged and previousPosition stays 0.
                    if (!avoidDefaultSelection) {
                        avoidDefaultSelection = true
                        return
                    } else if (previousPosition > position) {
                        ServiceDirectory.INSTANCE.analyticsManager.event(
                            keyName = AnalyticsKeys.AlarmsConfigurations.SlideToPreviousAlarmsTutorialScreen.key,
                        )
                    } else {
                        ServiceDirectory.INSTANCE.analyticsManager.event(
                            keyName = AnalyticsKeys.AlarmsConfigurations.SlideToNextAlarmsTutorialScreen.key,
                        )
                    }

                    previousPosition = position
                }
            })
        }
    }
    // endregion

    // region AppToolbar ToolbarListener Override Methods
    override fun onNavigationClick() {
        // When true, the back arrow navigates into the alarms graph instead of popping back.
        if (args.openAlarmTutorial) {
            navController.navigateTo(
                destination = R.id.alarms_graph,
            )
        } else {
            onBackPressed()
        }
    }
    // endregion
}
