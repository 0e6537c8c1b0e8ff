/*
 * Shows the first step of the first-time alarms tutorial: a looping Lottie animation, a header and
 * a message, with Next leading to the headphone step. System back and the toolbar arrow both call
 * processBackPressed, which leaves through NavigationHelper instead of the default back behaviour.
 * The back callback is registered in onCreate, before any view exists. onViewCreated builds the
 * views from the binding made in onCreateView and then reports to the shared view model that the
 * tutorial was shown.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.alarmsFirstTime.viewModel.FirstTimeAlarmsTutorialViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateTo
import com.airbnb.lottie.LottieDrawable
import com.freestylelibre3.app.es.R
import databinding.FragmentAlarmsTutorialBinding

class FirstTimeAlarmsTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: FragmentAlarmsTutorialBinding


    // Shared with the other first-time alarm tutorial screens through the nav graph
    private val firstTimeAlarmsTutorialViewModel: FirstTimeAlarmsTutorialViewModel by navGraphViewModels(
        R.id.tutorial_first_time_alarms
    )


    private fun getViewModel(): FirstTimeAlarmsTutorialViewModel = firstTimeAlarmsTutorialViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing the fragment as lifecycle owner ties the callback to this fragment, which
        // removes it when the fragment is destroyed, and while it is active it replaces the
        // default back action.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAlarmsTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onNavigationClick() {
        processBackPressed()
    }

    private fun processBackPressed() {
        // Both back paths end here, so changing this one call changes how system back and the
        // toolbar arrow leave the tutorial.
        NavigationHelper.navigateToNavGraph(navController)
    }


    private fun setupViews() {

        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.alarms_tutorial_receive_alarms,
            R.drawable.ic_arrow_back
        )

        binding.lottieAnimationView.setAnimation(R.raw.fls2_t2)
        // Repeats the animation without end instead of stopping after a single run.
        binding.lottieAnimationView.repeatCount = LottieDrawable.INFINITE

        // The header reuses the toolbar title string, so the two always show the same text.
        binding.txtGlucoseAlarmHeader.text = getString(R.string.alarms_tutorial_receive_alarms)

        binding.txtGlucoseAlarmTitle.text =
            getString(R.string.alarms_tutorial_receive_alarms_msg1)


        binding.btnNext.setOnClickListener {
            onNextClicked(this, it)
        }
    }

    private fun onNextClicked(fragment: FirstTimeAlarmsTutorialFragment, view: View?) {
        // Navigates only while the fragment is still added, so a late click does nothing.
        if (fragment.isAdded()) {
            fragment.navController.navigateTo(R.id.action_FirstTimeAlarmsTutorialFragment_To_FirstTimeAlarmsHeadphoneTutorialFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Fires on every view creation, and this screen reports onTutorialShown while the
        // headphone step reports onAlarmsPageOpened.
        getViewModel().onTutorialShown()
    }


}
