/*
 * Decides where the unit-of-measurement tour starts, or whether it is skipped. On attach it
 * observes entry-point events from its view model and then asks for the entry point. A single-unit
 * event routes to the fixed-unit tour, and a both-units event routes to the unit selection tour. A
 * hidden event skips the tour and goes to sensor activation or home. Every route pops this
 * fragment off the back stack.
 */
package com.renlalio.trident.app.ui.tutorials.units.view

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.tutorials.units.viewModel.UnitOfMeasureTourViewModel
import com.renlalio.trident.app.ui.tutorials.units.viewModel.UnitOfMeasureTourViewModel.UnitOfMeasureEntryPointEvent
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import startup.StartUpManager

class UnitOfMeasureEntryPointFragment : AbbottBaseFragment() {
    private val unitOfMeasureTourViewModel: UnitOfMeasureTourViewModel by viewModels(
        factoryProducer = { Bootstrapper.viewModelFactory() }
    )
    private val unitOfMeasureTourEntryPointEventObserver = Observer<UnitOfMeasureEntryPointEvent> {
        handleEntryEvent(it)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment itself owns this observer, not a view lifecycle, so events arrive once the
        // fragment is started.
        unitOfMeasureTourViewModel.getUnitOfMeasureTourEntryPoint().observe(
            this,
            unitOfMeasureTourEntryPointEventObserver
        )
        unitOfMeasureTourViewModel.showUnitOfMeasureEntryPoint()
    }

    private fun navigateTo(id: Int) {
        val builder = NavOptions.Builder()
        // An inclusive popUpTo removes this entry point from the back stack, so back from the next
        // tour screen does not land here.
        val navOptions: NavOptions = builder.setPopUpTo(R.id.unitOfMeasureEntryPointFragment, true, false).build()
        navigateTo(findNavController(), id, bundle = null, options = navOptions)
    }

    private fun handleEntryEvent(event: UnitOfMeasureEntryPointEvent) {
        when (event) {
            is UnitOfMeasureEntryPointEvent.EntryPointSingleUnit -> navigateTo(R.id.action_UnitOfMeasureEntryPointFragment_To_FixedUnitOfMeasurementTourFragment)
            UnitOfMeasureEntryPointEvent.EntryPointBothUnits -> navigateTo(R.id.action_UnitOfMeasureEntryPointFragment_To_SelectUnitOfMeasurementTourFragment)
            UnitOfMeasureEntryPointEvent.EntryPointHidden -> {
                tridentMainViewModel.settleUiAtPostWelcome()
                val builder = NavOptions.Builder()
                // An inclusive pop of the whole nav_graph clears the back stack, so nothing before
                // the destination stays reachable with back.
                val navOptions = builder.setPopUpTo(R.id.nav_graph, true, false).build()
                val destination = StartUpManager.getStartDestination()
                // Only the exact string "HOME_FRAGMENT" leads home. Any other value is passed to
                // sensor activation as its sensorActivationDestination argument.
                if (destination != "HOME_FRAGMENT") {
                    val args = Bundle().apply {
                        putString("sensorActivationDestination", destination)
                    }
                    navigateTo(findNavController(), R.id.action_global_sensor_activation, args, navOptions)
                } else {
                    navigateTo(
                        findNavController(),
                        R.id.action_global_homeFragment,
                        bundle = null,
                        options = navOptions
                    )
                }
            }
        }
    }
}
