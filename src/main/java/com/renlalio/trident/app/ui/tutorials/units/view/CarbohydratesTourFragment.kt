/*
 * Lets the user choose during the tutorial whether carbohydrates are counted in grams or servings,
 * and set a serving size in half-gram steps. The view model's LiveData drives the flow. The Next
 * button only asks the view model to finish. When the finished event arrives, the fragment writes
 * the choice to SettingsManager and then opens the app tour. The seek bar holds the serving size
 * as integer progress, and two helpers convert between progress and grams against the country's
 * minimum.
 */
package com.renlalio.trident.app.ui.tutorials.units.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.tutorials.units.viewModel.UnitOfMeasureTourViewModel
import com.renlalio.trident.app.ui.tutorials.units.viewModel.UnitOfMeasureTourViewModel.CarbohydratesTourEvent
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.setOnClick
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R
import app.units2.CarbUnit
import databinding.CarbohydratesTourBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarbohydratesTourFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    override fun onNavigationClick() = onBackPressed()

    private lateinit var binding: CarbohydratesTourBinding
    private val settingsManager = SettingsManager
    /**
     * The factory comes from Bootstrapper, and the instance is scoped to this fragment, so it
     * survives configuration changes of this screen.
     */
    private val unitOfMeasureTourViewModel: UnitOfMeasureTourViewModel by viewModels {
        Bootstrapper.viewModelFactory()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must be assigned here, because initializeUi in onViewCreated reads it
        // straight away.
        binding = CarbohydratesTourBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // The observer is tied to viewLifecycleOwner, so it stops with the view. It is registered
        // before the navigate call, so events caused by that call reach it.
        getViewModel().getCarbohydratesTour().observe(viewLifecycleOwner,carbohydratesTourObserver)
        getViewModel().navigateToCarbohydratesTour()
    }

    private fun getViewModel() : UnitOfMeasureTourViewModel{
        return unitOfMeasureTourViewModel
    }


    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.carbohydrateUnitsTitle, R.drawable.ic_arrow_back)
        setupUnitRadioGroup()
        setupServingSizeBar()
        setupNextButton()
        // This runs after the radio listener is attached. If no button is checked yet, Next starts
        // disabled.
        updateNextButtonEnabled()
    }

    private fun onTourStateChanged(state: CarbohydratesTourEvent) {
        when (state) {
            CarbohydratesTourEvent.CarbohydratesTourFinished -> {
                // Saving comes before navigation, because saveSelectedUnits reads the radio group
                // and seek bar of this view.
                processSaveCarbohydratesUnits()
                navigateToNextActivity()
            }
        }
    }

    private fun navigateToNextActivity() {
        NavigationHelper.navigateToTutorialAppTour(navController, "WELCOME_TUTORIAL_FRAGMENT")
    }

    private fun setupUnitRadioGroup() {
        // Only the enabled state of the serving-size views follows the saved unit. The checked
        // radio button is not changed here.
        when (settingsManager.carbUnit) {
            CarbUnit.SERVINGS -> setServingSizeEnabled(true)
            else -> setServingSizeEnabled(false)
        }

        binding.radioGroup.setOnCheckedChangeListener { group, checkedId ->
            onUnitRadioChanged(group, checkedId)
        }
    }

    private fun setupNextButton() {
        binding.btnNext.setOnClick {
            getViewModel().finishCarbohydratesTour()
        }
    }

    private fun setupServingSizeBar() {
        // The bar's minimum always comes out as 0, since the minimum size converts to progress 0.
        // With a range of 10 to 60, max becomes 100.
        binding.servingSizeBar.max = servingSizeToProgress(AppCountryResolver.ServingSizeLimits.servingSizeRange.maximum)
        binding.servingSizeBar.min = servingSizeToProgress(AppCountryResolver.ServingSizeLimits.servingSizeRange.minimum)
        // A saved size moves the bar to it. Without one, the label shows the size for progress 0,
        // which is the range minimum, and the bar keeps its existing progress.
        val currentProgress = settingsManager.servingSize?.let { savedSize ->
            val progress = servingSizeToProgress(savedSize)
            binding.servingSizeBar.progress = progress
            progress
        } ?: 0

        // Show the current value
        val currentServingSize = servingSizeForProgress(currentProgress)
        binding.txtServingSize.text = getString(R.string.serving_size_in_grams, currentServingSize)

        binding.servingSizeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The label is rewritten on every change, whether or not the user made it.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val servingWeight = servingSizeForProgress(progress)
                binding.txtServingSize.text = getString(R.string.serving_size_in_grams, servingWeight)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun onUnitRadioChanged(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.grams -> setServingSizeEnabled(false)
            R.id.servings -> setServingSizeEnabled(true)
        }
        // Switching units re-checks Next, which becomes enabled once any button is checked.
        updateNextButtonEnabled()
    }

    private fun setServingSizeEnabled(enabled: Boolean) {
        binding.txtServingSize.isEnabled = enabled
        binding.servingSizeBar.isEnabled = enabled
        binding.txtServingSizeMessage.isEnabled = enabled
    }

    private fun updateNextButtonEnabled() {
        // RadioGroup reports -1 when no button is checked.
        val isComplete = binding.radioGroup.checkedRadioButtonId != -1

        binding.btnNext.isEnabled = isComplete
    }


    /**
     * Converts the progress value of the SeekBar to the corresponding serving size.
     * The step value is 0.5, so progress is multiplied by 0.5 and added to the minimum value.
     *
     * @param progress The progress value of the SeekBar
     * @return The serving size corresponding to the progress value
     */
    private fun servingSizeForProgress(progress: Int): Float {
        // With a minimum of 10, progress 5 gives 10 + 2.5 = 12.5.
        return AppCountryResolver.ServingSizeLimits.servingSizeRange.minimum + (progress * 0.5f)
    }

    /**
     * Converts a serving size to the corresponding progress value for the SeekBar.
     * The step value is 0.5, so the progress is calculated by subtracting the minimum value
     * from the serving size and dividing by the step value.
     *
     * @param servingSize The serving size to convert
     * @return The progress value for the SeekBar
     */
    private fun servingSizeToProgress(servingSize: Float): Int {
        // toInt truncates toward zero. With a minimum of 10, a size of 12.7 gives 5.4, which
        // becomes 5 and reads back as 12.5, so off-step sizes snap down.
        return ((servingSize - AppCountryResolver.ServingSizeLimits.servingSizeRange.minimum) / 0.5f).toInt()
    }

    private val carbohydratesTourObserver =
        Observer<UnitOfMeasureTourViewModel.CarbohydratesTourEvent> { state ->
            onTourStateChanged(state)
        }

    /**
     * Reads the radio group and seek bar, so the work runs on the main thread, at once: the
     * navigation that follows tears this screen down before a posted save would run.
     */
    private fun processSaveCarbohydratesUnits() {
        lifecycleScope.launch {
            withContext(Dispatchers.Main.immediate) {
                saveSelectedUnits()

            }
        }
    }

    private fun saveSelectedUnits() {
        // When no button is checked, nothing is written. Choosing grams leaves any stored serving
        // size as it was.
        when (binding.radioGroup.checkedRadioButtonId) {
            R.id.grams -> {
                settingsManager.carbUnit = CarbUnit.GRAMS

            }

            R.id.servings -> {
                settingsManager.carbUnit = CarbUnit.SERVINGS
                // The size is read from the bar's progress at save time, not from the text label.
                val servingSize = servingSizeForProgress(binding.servingSizeBar.progress)
                settingsManager.setServingSize(servingSize)

            }
        }
    }

}
