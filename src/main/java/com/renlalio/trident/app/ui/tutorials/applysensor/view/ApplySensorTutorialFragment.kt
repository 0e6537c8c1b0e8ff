/*
 * Shows the apply-sensor tutorial as a swipeable pager with a page indicator and a toolbar with a
 * back arrow. In onViewCreated, a boolean fragment argument chooses the toolbar title and which of
 * the view model's two step lists to show. That list is copied into a local ArrayList, handed to
 * the adapter and cleared again when the view is destroyed.
 */
package com.renlalio.trident.app.ui.tutorials.applysensor.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.tutorials.applysensor.adapter.ApplySensorAdapter
import com.renlalio.trident.app.ui.tutorials.applysensor.viewModel.ApplySensorTutorialViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.freestylelibre3.app.es.R
import databinding.FragmentApplySensorTutorialBinding
import model.TutorialStep

class ApplySensorTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Defaults to false when no arguments are set or the key is absent.
     */
    private var isTwoPieceApplicatorTutorial = false
    /**
     * This is a copy of a view model list. The adapter keeps this same instance, so clearing it in
     * onDestroyView empties the adapter's data without touching the view model's lists.
     */
    private lateinit var uiModalList: ArrayList<TutorialStep>
    private val applySensorTutorialViewModel: ApplySensorTutorialViewModel by viewModels()
    private lateinit var binding: FragmentApplySensorTutorialBinding

    /**
     * Needs uiModalList to be assigned first, which onViewCreated does before calling it.
     */
    private fun setupViewPager() {
        binding.applySensorViewPager.adapter =
            ApplySensorAdapter(requireContext(), uiModalList)

        // The indicator is attached after the adapter is set, so it reads the final page count.
        binding.applySensorIndicator.setViewPager(binding.applySensorViewPager)
    }

    override fun onActionClick() {
        super.onActionClick()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentApplySensorTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the list that the adapter still references.
        uiModalList.clear()
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.apply {
            isTwoPieceApplicatorTutorial =
                this.getBoolean("IS_TWO_PIECE_APPLICATOR_TUTORIAL", false)
        }
        // The one-piece title and the default list are used unless the argument selects the
        // two-piece variant.
        var appTutorialTitle = R.string.applySensorTitle
        if (isTwoPieceApplicatorTutorial) {
            appTutorialTitle = R.string.applySensorTwoPieceTitle
            uiModalList = ArrayList(applySensorTutorialViewModel.twoPieceApplicatorUiModel)
        } else {
            uiModalList = ArrayList(applySensorTutorialViewModel.uiModel)
        }
        // The fragment registers itself as the toolbar listener, so the back arrow arrives at
        // onNavigationClick.
        binding.toolbar.toolbarLayout.setup(
            this,
            appTutorialTitle,
            R.drawable.ic_arrow_back
        )

        setupViewPager()

    }
}
