/*
 * Shows the headphone step of the first-time alarms tutorial and moves the user on to the phone
 * settings step. onCreateView inflates the binding, then onViewCreated sets up the toolbar and
 * Next button from it and tells the view model the page was opened. The toolbar's back arrow falls
 * back to the base fragment's back handling, while Next uses the nav graph action.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.viewModel.FirstTimeAlarmsTutorialViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import databinding.FragmentAlarmsHeadphoneTutorialBinding

class FirstTimeAlarmsHeadphoneTutorialFragment : AbbottBaseFragment(),
    AppToolbar.ToolbarListener {

    /**
     * Assigned in onCreateView; setupViews reads it, so it must only run after inflation.
     */
    private lateinit var binding: FragmentAlarmsHeadphoneTutorialBinding

    // Shared with the other first-time alarm tutorial screens through the nav graph
    private val firstTimeAlarmsTutorialViewModel: FirstTimeAlarmsTutorialViewModel by navGraphViewModels(
        R.id.tutorial_first_time_alarms
    )


    private fun getViewModel(): FirstTimeAlarmsTutorialViewModel = firstTimeAlarmsTutorialViewModel


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAlarmsHeadphoneTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onNavigationClick() {
        // The back arrow goes through the base fragment's back handling rather than a custom
        // route.
        super.onBackPressed()
    }

    private fun setupViews() {

        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.alarms_tutorial_receive_alarms,
            R.drawable.ic_arrow_back
        )

        binding.btnNext.setOnClickListener {
            onNextClicked(this, it)
        }
    }

    private fun onNextClicked(fragment: FirstTimeAlarmsHeadphoneTutorialFragment, view: View?) {
        // The isAdded guard skips navigation when a click arrives after the fragment has left its
        // host, so navController is not used without one.
        if (fragment.isAdded()) {
            fragment.navController.navigateTo(R.id.action_FirstTimeAlarmsHeadphoneTutorialFragment_To_FirstTimePhoneSettingsFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // This runs on every view creation, so coming back to this screen reports the page as
        // opened again.
        getViewModel().onAlarmsPageOpened()
    }


}
