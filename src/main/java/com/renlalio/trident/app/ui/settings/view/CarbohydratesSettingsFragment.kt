/*
 * Shows a settings screen for choosing grams or servings as the carbohydrate unit and for setting
 * a serving size in grams with a seek bar. onViewCreated fills the toolbar, seek bar and radio
 * group from the values stored in SettingsManager. Nothing is stored until the save button is
 * pressed; it then reads the bar position and the checked radio id, stores both, and goes back.
 * The bar counts half-gram steps from the ServingSizeLimits minimum, and the two conversion helpers
 * map between steps and grams. The serving-size controls are enabled only while servings is
 * checked.
 */
package com.renlalio.trident.app.ui.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.SeekBar
import app.units2.CarbUnit
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R
import databinding.CarbohydratesSettingsBinding

class CarbohydratesSettingsFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private val settingsManager: SettingsManager = SettingsManager
    /**
     * Assigned in onCreateView, so any use before the view is created throws.
     */
    private lateinit var binding: CarbohydratesSettingsBinding

    // region Public method overrides
    override fun onNavigationClick() {
        onBackPressed()
    }

    override fun onActionClick() {
        super.onActionClick()
    }
    // endregion

    // region Lifecycle methods
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = CarbohydratesSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
    }
    // endregion

    // region Initialize UI
    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.carbohydrateUnitsTitle, R.drawable.ic_arrow_back)

        setupServingSizeBar()
        setupUnitRadioGroup()
        bindSaveButton()
    }
    // endregion

    private fun bindSaveButton() {
        // Saving runs before going back, so the new values are stored before the screen closes.
        binding.btnSaveCarbohydrates.setOnClickListener{
            saveSettings()
            onBackPressed()
        }
    }

    // region Save settings
    private fun saveSettings() {
        // Save serving size.
        val progress: Int = binding.servingSizeBar.progress
        // For example, with a range minimum of 10 and progress 4, this gives 10 + 4 × 0.5 = 12.0
        // grams.
        val grams: Float = progressToGrams(progress)
        settingsManager.setServingSize(grams)

        // Save carbohydrates unit.
        val checkedRadioButton: Int = binding.radioGroup.checkedRadioButtonId
        // The serving size is saved even when grams is chosen. If no button is checked, the id
        // matches neither branch and the stored unit is left unchanged.
        when (checkedRadioButton) {
            R.id.grams -> settingsManager.carbUnit = CarbUnit.GRAMS
            R.id.servings -> settingsManager.carbUnit = CarbUnit.SERVINGS
        }
    }

    // Each seek bar step is half a gram above the range minimum.
    private fun progressToGrams(progress: Int): Float {
        return AppCountryResolver.ServingSizeLimits.servingSizeRange.minimum.toFloat() +
                progress * 0.5f
    }

    private fun gramsToProgress(grams: Float): Int {
        // toInt truncates toward zero, so a size off the half-gram grid rounds down. With a
        // minimum of 10, 12.7 grams gives 5.4, so the step is 5, which reads back as 12.5 grams.
        // Because of this, the bar's min is always step 0.
        return (
                (grams - AppCountryResolver.ServingSizeLimits.servingSizeRange.minimum.toFloat()) /
                        0.5f
                ).toInt()
    }
    // endregion

    // region Setup View
    private fun setupServingSizeBar() {
        // Set maximum enabled serving size.
        binding.servingSizeBar.max = gramsToProgress(AppCountryResolver.ServingSizeLimits.servingSizeRange.maximum.toFloat())

        // Set minimum serving size.
        binding.servingSizeBar.min = gramsToProgress(AppCountryResolver.ServingSizeLimits.servingSizeRange.minimum.toFloat())

        // Set serving size retrieved from settings.
        val servingSize: Float? = settingsManager.servingSize
        // With no stored size, the bar is not moved and progress falls back to 0, so the label
        // shows the range minimum.
        val progress: Int = servingSize?.let { grams: Float ->
            gramsToProgress(grams)
                .also { binding.servingSizeBar.progress = it }
        } ?: 0

        // Set serving size text.
        // Convert progress number to grams.
        val currentGrams: Float = progressToGrams(progress)
        // The label is set by hand because the change listener is not attached yet, so the
        // progress set above does not update it.
        binding.txtServingSize.text = getString(R.string.serving_size_in_grams, currentGrams)

        // Update serving size text as drag progress changes.
        binding.servingSizeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Runs for drags and for changes made in code alike, which keeps the label in step
            // with the bar.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Convert progress number to grams.
                val grams: Float = progressToGrams(progress)
                binding.txtServingSize.text = getString(R.string.serving_size_in_grams, grams)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // not implemented
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // not implemented
            }
        })
    }

    private fun setupUnitRadioGroup() {
        // Any value other than SERVINGS shows grams as checked.
        when (settingsManager.carbUnit) {
            CarbUnit.SERVINGS -> {
                // The listener is attached only further down, so checking a button here does not
                // fire it; the enabled state has to be set explicitly.
                binding.servings.isChecked = true
                setServingSizeEnabled(true)
            }
            else -> {
                binding.grams.isChecked = true
                setServingSizeEnabled(false)
            }
        }

        binding.radioGroup.setOnCheckedChangeListener { _: RadioGroup?, id: Int ->
            when (id) {
                R.id.grams -> setServingSizeEnabled(false)
                R.id.servings -> setServingSizeEnabled(true)
                else -> {}
            }
        }
    }

    /**
     * Only enables or disables the controls. A disabled bar's value is still saved by
     * saveSettings.
     */
    private fun setServingSizeEnabled(enabled: Boolean) {
        binding.txtServingSize.isEnabled = enabled
        binding.servingSizeBar.isEnabled = enabled
        binding.txtServingSizeMessage.isEnabled = enabled
    }
    // endregion
}
