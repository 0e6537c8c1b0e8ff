/*
 * Lets the user choose between mg/dL and mmol/L during a tutorial tour, confirms the choice in a
 * dialog, stores it, and reacts to tour events from the view model. onViewCreated hides the
 * progress bar, loads the stored unit, wires the toolbar and Next button, then observes the event
 * LiveData before asking the view model to navigate. A radio selection enables Next, and OK in the
 * dialog writes the unit to GlucoseSettingsProvider and the view model. The observer turns each
 * event into a progress-bar change, a tour step, or navigation onward with the back stack cleared.
 */
package com.renlalio.trident.app.ui.tutorials.units.view

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.tutorials.units.viewModel.UnitOfMeasureTourViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.navigateToDirections
import com.renlalio.trident.app.util.setOnClick
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import app.glucose2.GlucoseSettingsProvider
import app.units2.GlucoseUnit
import startup.StartUpManager
import databinding.SelectUnitOfMeasurementBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SelectUnitOfMeasurementTourFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: SelectUnitOfMeasurementBinding

    private val unitOfMeasureTourViewModel: UnitOfMeasureTourViewModel by viewModels(factoryProducer = { Bootstrapper.viewModelFactory() })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press finishes the whole activity instead of popping the back stack; the callback
        // is tied to this fragment's lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            // Handle the back button event
            activity?.finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        binding = SelectUnitOfMeasurementBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.linearProgress.visibility = View.GONE
        unitOfMeasureTourViewModel.loadUserUnitOfMeasure()
        setupToolbar()

        unitOfMeasureTourViewModel.getSelectUnitOfMeasureTour().observe(
            viewLifecycleOwner,
            selectUnitOfMeasureTourEventObserver
        )

        // Runs only after the observer is attached, so this view handles the events that follow.
        unitOfMeasureTourViewModel.navigateToUnitOfMeasurementSelect()
    }

    /**
     * Picks mmol when that radio is checked and mg/dL otherwise, even with nothing checked. The
     * span starts just after the first newline: with a rest of 20 chars and a 6-char unit, the
     * message length is 28, so the bold range runs from 21 to 28 and covers the unit plus the
     * trailing newline.
     */
    private fun getUnitConfirmationMessage(): SpannableString {
        val restOfMessage = getString(R.string.settingsUnitOfMeasureConfirmationMessage)
        val unit = if (binding.radioGroup.checkedRadioButtonId == R.id.mmolPerLiter) {
            getString(R.string.mmol)
        } else {
            getString(R.string.mgdl)
        }
        val message = "$restOfMessage\n$unit\n"
        val spannableString = SpannableString(message)
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            spannableString.length - 1 - unit.length,
            spannableString.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        return spannableString
    }

    private fun setupToolbar() {
        binding.toolbar.toolbarLayout.setPageTitle(
            getString(R.string.unitOfMeasurementTitle)
        )
        // Set margin start of the page title
        val layoutParams =
            binding.toolbar.pageTitle.layoutParams as ViewGroup.MarginLayoutParams
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px.
        layoutParams.marginStart =
            (16 * resources.displayMetrics.density).toInt()
        // Without a new layout pass, the changed margin would not be applied.
        binding.toolbar.pageTitle.requestLayout()

        // The dialog is built on each click, so its message reflects the current radio selection.
        binding.btnUnitMeasurementNext.setOnClick {
            showDialog(requireContext()) {
                setMessage(getUnitConfirmationMessage())
                setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    // Saving happens after dismissal and blocks the caller until both writes
                    // finish.
                    saveSelectedUnit()
                }
            }
        }

        // Initialize button state
        updateNextButtonState()

        // Add listener to radio button selection
        binding.radioGroup.setOnCheckedChangeListener { _, _ ->
            updateNextButtonState()
        }
    }

    private fun updateNextButtonState() {
        // An ID of -1 means no radio is checked, so Next stays disabled until the user makes a
        // choice.
        val isEnabled = binding.radioGroup.checkedRadioButtonId != -1
        binding.btnUnitMeasurementNext.isEnabled = isEnabled
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

    // Handle Unit selection
    private fun saveSelectedUnit() {
        // Any other checked ID, including none, saves nothing.
        when (binding.radioGroup.checkedRadioButtonId) {
            R.id.mgPerDeciliter -> {
                setUnit(GlucoseUnit.MG_PER_DECILITER)
            }
            R.id.mmolPerLiter -> {
                setUnit(GlucoseUnit.MMOL_PER_LITER)
            }
        }
    }

    private val selectUnitOfMeasureTourEventObserver =
        Observer<UnitOfMeasureTourViewModel.SelectUnitOfMeasureTourEvent> {
            // On Hidden, the main view model checks the patch bootstrap before the tour is shown
            // again.
            if (it == UnitOfMeasureTourViewModel.SelectUnitOfMeasureTourEvent.SelectTourHidden) {
                binding.linearProgress.visibility = View.GONE
                tridentMainViewModel.checkPatchBootstrapEvent()
                unitOfMeasureTourViewModel.showSelectUnitOfMeasureTour()
            } else if (it == UnitOfMeasureTourViewModel.SelectUnitOfMeasureTourEvent.SelectTourResetting) {
                binding.linearProgress.visibility = View.GONE
                unitOfMeasureTourViewModel.showSelectUnitOfMeasureTour()
            } else if (it == UnitOfMeasureTourViewModel.SelectUnitOfMeasureTourEvent.SelectTourResetStarted) {
                // The progress bar stays visible until a Hidden or Resetting event hides it.
                binding.linearProgress.visibility = View.VISIBLE
            } else if (it == UnitOfMeasureTourViewModel.SelectUnitOfMeasureTourEvent.SelectTourShown) {
                // Shown advances the tour to the carbohydrates step.
                navController.navigateToDirections(
                    SelectUnitOfMeasurementTourDirections.toCarbohydratesTourAction()
                )
            } else if (it == UnitOfMeasureTourViewModel.SelectUnitOfMeasureTourEvent.SelectTourIdle) {
                // show the next page
                tridentMainViewModel.settleUiAtPostWelcome()

                // popUpTo nav_graph inclusive removes every tour screen, so back cannot return
                // here.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(
                        R.id.nav_graph,
                        true
                    ) // Clears the whole back stack of the nav graph
                    .build()

                val startDestination = StartUpManager.getStartDestination()
                var bundle: Bundle? = null
                var action: Int = R.id.action_global_sensor_activation
                // Only "HOME_FRAGMENT" selects the home action without arguments; any other value
                // goes to sensor activation and passes itself as sensorActivationDestination.
                if (startDestination == "HOME_FRAGMENT") {
                    action = R.id.action_global_homeFragment
                } else {
                    bundle = Bundle()
                    bundle.putString("sensorActivationDestination", startDestination)
                }

                navController.navigateTo(
                    action, bundle, navOptions
                )
            }
        }

    private fun setUnit(glucoseUnit: GlucoseUnit) {
        // The provider is written before the view model, both on the IO dispatcher; runBlocking
        // join makes setUnit return only after both calls complete.
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                GlucoseSettingsProvider.setGlucoseUnit(glucoseUnit)
                unitOfMeasureTourViewModel.saveSelectedGlucoseUnit(glucoseUnit)
            }
        }.let {
            runBlocking { it.join() }
        }
    }

}
