/*
 * Pages through a glucose reading tutorial in a ViewPager2 linked to a page indicator. The pager's
 * adapter receives the context and the shared HelpViewModel. On each page change, the toolbar
 * title is chosen by position and account connection, and then every page is rebound.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.navGraphViewModels
import androidx.viewpager2.widget.ViewPager2
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.help.adapter.GlucoseReadingTutorialAdapter
import com.renlalio.trident.app.ui.help.viewModel.HelpViewModel
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager2
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.freestylelibre3.app.es.R
import databinding.GlucoseReadingTutorialBinding

class GlucoseReadingTutorialFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: GlucoseReadingTutorialBinding

    /**
     * Scoped to nav_graph, so this instance is shared with other destinations in that graph.
     */
    private val glucoseReadingTutorialViewModel: HelpViewModel by navGraphViewModels(R.id.nav_graph)

    /**
     * Assigned in setupViewPager; the page callback reads itemCount from it, so setup must run
     * before any page is selected.
     */
    private lateinit var glucoseReadingTutorialAdapter: GlucoseReadingTutorialAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = GlucoseReadingTutorialBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViewPager()
    }

    private fun setupViewPager() {
        glucoseReadingTutorialAdapter = GlucoseReadingTutorialAdapter(
            requireContext(), glucoseReadingTutorialViewModel
        )
        binding.glucoseReadingViewPager.adapter = glucoseReadingTutorialAdapter
        // Linked after the adapter is assigned, so the indicator can take its page count from the
        // pager.
        binding.glucoseReadingIndicator.setViewPager(binding.glucoseReadingViewPager)
        binding.glucoseReadingViewPager.registerOnPageChangeCallback( object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // With five pages, only position 4 counts as last, and the important-title heading
                // is used there only if the account manager also reports a connection. Any other
                // case uses the glucose help title.
                if (position == (glucoseReadingTutorialAdapter.itemCount - 1) &&
                    LibreAccountManager2.isConnected()
                ) {
                    setToolbarTitle(R.string.modalTitleImportant)
                } else {
                    setToolbarTitle(R.string.glucoseHelp)
                }
                (binding.glucoseReadingViewPager.adapter as GlucoseReadingTutorialAdapter).notifyDataSetChanged()
            }
        })
    }

    /**
     * Takes a string resource id and rebuilds the toolbar with it, keeping the back arrow and
     * registering this fragment as the listener.
     */
    fun setToolbarTitle( text: Int) {
        binding.toolbar.toolbarLayout.setup(
            this, text, R.drawable.ic_arrow_back)
    }

    override fun onActionClick() {
        super.onActionClick()
    }

    override fun onNavigationClick() {
        // Triggered by the back-arrow icon.
        onBackPressed()
    }

}
