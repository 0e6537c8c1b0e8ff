/*
 * Shows a swipeable scan-sensor tutorial. onCreateView inflates the view binding, then
 * onViewCreated sets up the toolbar and builds the pager from the view model's uiModel. The
 * toolbar's back arrow calls onBackPressed.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.help.adapter.TutorialPagerAdapter
import com.renlalio.trident.app.ui.help.viewModel.ScanSensorTutorialViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.freestylelibre3.app.es.R
import databinding.FragmentScanSensorTutorialBinding

class ScanSensorTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    /**
     * Assigned in onCreateView, so reading it before that point throws.
     */
    private lateinit var binding: FragmentScanSensorTutorialBinding
    private val scanSensorViewModel: ScanSensorTutorialViewModel by viewModels()
    private lateinit var scanSensorAdapter: TutorialPagerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentScanSensorTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup Toolbar
        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.helpItemTitleScanSensor,
            R.drawable.ic_arrow_back
        )
        setupViewPager()
    }

    private fun setupViewPager() {
        // requireContext is safe here because this only runs from onViewCreated, when the fragment
        // is attached.
        scanSensorAdapter =
            TutorialPagerAdapter(requireContext(), scanSensorViewModel.uiModel)
        binding.startSensorViewPager.adapter = scanSensorAdapter
        // The indicator is linked after the adapter is assigned, so the pager it follows already
        // holds the tutorial pages.
        binding.startSensorIndicator.setViewPager(binding.startSensorViewPager)
    }

    override fun onNavigationClick() {
        onBackPressed()
    }
}
