/*
 * Shows the unit of measurement fixed for the user's country as one step of a tutorial tour, then
 * moves on to the carbohydrates tour. Once the view exists, the fragment observes tour events from
 * its view model and asks it to open the tour. A FixedTourReady event fills in the country and
 * unit texts. The next button asks the view model to mark the tour shown, and the FixedTourShown
 * event that follows navigates onward. Back presses are consumed, so the toolbar's navigation
 * click, which calls onBackPressed, is the screen's back route.
 */
package com.renlalio.trident.app.ui.tutorials.units.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.tutorials.units.viewModel.UnitOfMeasureTourViewModel
import com.renlalio.trident.app.ui.tutorials.units.viewModel.UnitOfMeasureTourViewModel.FixedUnitOfMeasureTourEvent
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateToDirections
import com.freestylelibre3.app.es.R
import databinding.FragmentFixedUnitOfMeasurementTourBinding
import app.units.CountryUnit

class FixedUnitOfMeasurementTourFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    /**
     * viewModels() scopes this instance to this fragment, so it is not the instance the
     * entry-point fragment holds; Bootstrapper supplies the factory.
     */
    private val unitOfMeasureTourViewModel: UnitOfMeasureTourViewModel by viewModels(
        factoryProducer = { Bootstrapper.viewModelFactory() }
    )
    /**
     * Assigned only in onCreateView, and setupViews and showUnitInfo read it, so neither may run
     * before the view is inflated.
     */
    private lateinit var binding: FragmentFixedUnitOfMeasurementTourBinding

    override fun onNavigationClick() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Swallow back presses while this tour screen is shown.
        requireActivity().onBackPressedDispatcher.addCallback(this) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFixedUnitOfMeasurementTourBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Log message supplier; it is not passed to any logger.
        val screenMessage = { "FixedUnitOfMeasurement Screen called" }
        // Bound to viewLifecycleOwner, so delivery stops when the view is destroyed and the
        // observer is added again for each new view.
        unitOfMeasureTourViewModel.getFixedUnitOfMeasureTour().observe(viewLifecycleOwner, fixedUnitOfMeasureTourEventObserver)
        unitOfMeasureTourViewModel.openFixedUnitOfMeasureTour()
    }

    private fun setupViews() {
        binding.toolbar.toolbarLayout.setPageTitle(getString(R.string.unitOfMeasurementTitle))
        binding.btnUnitMeasurementNext.setOnClickListener { onNextClicked(it) }
    }

    private fun onNextClicked(view: View) {
        unitOfMeasureTourViewModel.showFixedUnitOfMeasureTour()
    }

    private val fixedUnitOfMeasureTourEventObserver = Observer<FixedUnitOfMeasureTourEvent> {
        handleFixedUnitEvent(it)
    }

    /**
     * The ready event carries the CountryUnit to display, while the shown event carries nothing
     * and only triggers navigation.
     */
    private fun handleFixedUnitEvent(event: FixedUnitOfMeasureTourEvent) {
        when (event) {
            is FixedUnitOfMeasureTourEvent.FixedTourReady -> showUnitInfo(event.unitOfMeasurementInfo)
            FixedUnitOfMeasureTourEvent.FixedTourShown -> navigateToDirections(
                navController,
                FixedUnitOfMeasurementTourDirections.toCarbohydratesTourAction()
            )
        }
    }

    private fun showUnitInfo(countryUnit: CountryUnit) {
        binding.txtCountryName.text = countryUnit.getCountryName()
        binding.txtUnits.text = countryUnit.getUnitName()
    }
}
