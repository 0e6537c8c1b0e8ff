/*
 * Shows the settings screen. It inflates a view binding, fills in the glucose unit, carbohydrate
 * unit and target glucose range labels, and sends row taps to navigation actions. The lifecycle
 * order matters: onCreate registers a back handler, onCreateView creates the binding, and
 * onViewCreated calls initializeUi, which needs that binding to exist. The glucose unit and the
 * target range are read on the IO dispatcher inside lifecycleScope coroutines, and the results are
 * written to the views back on the main thread. The account rows first check
 * settingsViewModel.hasAccount(). Without an account, they log an analytics event tagged with an
 * origin string and open the agreements graph.
 */
package com.renlalio.trident.app.ui.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.settings.viewModel.SettingsViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.navigateToDirections
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import databinding.SettingsFragmentBinding
import app.glucose2.GlucoseSettingsProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import connectivity.NetworkChecks
import app.units2.CarbUnit
import app.units2.GlucoseUnit

class SettingsFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    private lateinit var binding: SettingsFragmentBinding
    private val settingsManager = SettingsManager
    /**
     * Scoped to the settings_graph navigation graph, so other destinations in that graph get the
     * same instance while the graph stays on the back stack.
     */
    private val settingsViewModel: SettingsViewModel by navGraphViewModels(R.id.settings_graph)
    /**
     * Read once, on first access, and cached for the lifetime of this fragment instance. It falls
     * back to mg/dL when settingsManager has no unit. The first access happens inside
     * withContext(Dispatchers.IO), so the settings read runs off the main thread.
     */
    private val glucoseUnit: GlucoseUnit by lazy {
        settingsManager.glucoseUnit ?: GlucoseUnit.MG_PER_DECILITER
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passes false for attachToParent because the fragment manager adds the returned root view
        // to the container itself.
        binding = SettingsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this,R.string.settingsMenuTitle, R.drawable.ic_menu)
        binding.toolbar.toolbarLayout.setAccessibilityContentDescription(0)
        binding.unitMeasurementLayout.setOnClickListener { view -> onUnitMeasurementClick(view) }
        binding.reportSettingsLayout.setOnClickListener { view -> onReportSettingsClick(view) }
        binding.carbohydrateUnitsLayout.setOnClickListener { view -> onCarbohydrateUnitsClick(view) }
        binding.txtAccountPassword.setOnClickListener { view -> onAccountPasswordClick(view) }
        binding.txtAccountSettings.setOnClickListener { view -> onAccountSettingsClick(view) }
        binding.txtSettingAccountOptions.setOnClickListener { view -> onAccountOptionsClick(view) }

        // The first and last of these calls launch coroutines, so their labels are filled in after
        // initializeUi has already returned.
        initGlucoseUnitText()
        updateCarbohydrateUnits()
        initTargetGlucoseRange()
    }

    /**
     * If carbUnit is neither GRAMS nor SERVINGS, the label keeps whatever text the layout gave it.
     * For servings, servingSize is turned into a string and then into a Float, which becomes the
     * format argument of the servings string.
     */
    private fun updateCarbohydrateUnits() {
        if (settingsManager.carbUnit == CarbUnit.GRAMS) {    // Grams
            binding.txtCarbohydratesValues.setText(getResources().getText(R.string.grams))
        } else if (settingsManager.carbUnit == CarbUnit.SERVINGS) {  // Servings
            val carb_servings_value = settingsManager.servingSize.toString()
            binding.txtCarbohydratesValues.setText(getString(R.string.servingsWithGramsEquivalent, carb_servings_value.toFloat()))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this as the lifecycle owner ties the callback to the fragment's lifecycle. While
        // the fragment is active, system back calls processBackPressed instead of the default pop.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    private fun processBackPressed() {
        NavigationHelper.navigateToNavGraph(navController)
    }

    private fun initGlucoseUnitText() {
        lifecycleScope.launch {
            val userGlucoseUnit =  withContext(Dispatchers.IO) { glucoseUnit }
            binding.settingsGlucoseUnitText.setText(userGlucoseUnit.getDisplayName(requireContext()))
        }
    }

    private fun initTargetGlucoseRange() {
        lifecycleScope.launch {
            // Both bounds are read in one IO block. The display methods treat them as whole mg/dL
            // values.
            val targetPair =  withContext(Dispatchers.IO) {
                Pair(GlucoseSettingsProvider.getTargetLow(), GlucoseSettingsProvider.getTargetHigh())
            }
            val userGlucoseUnit =  withContext(Dispatchers.IO) { glucoseUnit }

            // Any unit other than mg/dL takes the mmol/L branch.
            if (userGlucoseUnit == GlucoseUnit.MG_PER_DECILITER)
                showTargetRangeMgText(targetPair.first, targetPair.second)
            else
                showTargetRangeMmolText(targetPair.first, targetPair.second)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUi()
    }

    override fun onNavigationClick() {
        // The toolbar's navigation icon asks the shared main view model to toggle the drawer.
        tridentMainViewModel.shouldToggleDrawer()
    }

    override fun onActionClick() {
        // Delegates to the default implementation in AppToolbar.ToolbarListener, naming that
        // supertype explicitly.
        super<AppToolbar.ToolbarListener>.onActionClick()
    }

    private fun onUnitMeasurementClick(view: View) {
        navigateToDirections(navController, SettingsFragmentDirections.actionToUnitOfMeasurementSetting())
    }

    private fun onReportSettingsClick(view: View) {
        navigateToDirections(navController, SettingsFragmentDirections.actionToReportSettings())
    }

    private fun onCarbohydrateUnitsClick(view: View) {
        navigateToDirections(navController, SettingsFragmentDirections.actionToCarbohydrates())
    }

    private fun onAccountPasswordClick(view: View) {
        // When an account exists but AppPreferences reports the feature unavailable, a dialog is
        // shown, and the return stops the navigation to the change-password screen.
        if (settingsViewModel.hasAccount()) {
            if (AppPreferences.isFeatureUnavailable()) {
                showDialog(requireContext()) {
                    setMessage(getString(R.string.feature_unavail))
                    setPositiveButton(context.getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }

                return
            }

            val directions = SettingsFragmentDirections.actionToChangePassword()
            navigateToDirections(navController, directions)
        } else {
            val bundle = Bundle()
            // Each account row sends a different origin value with the same event key, so the
            // event records which row led to the account prompt.
            bundle.putString("origin",  "account_password")
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.LibreViewAccountRequired.key, bundle)

            val directions = SettingsFragmentDirections.actionToAgreementsGraph("createAnAccountFragment")
            navigateToDirections(navController, directions)
        }
    }

    private fun onAccountSettingsClick(view: View) {
        if (settingsViewModel.hasAccount()) {
            if (AppPreferences.isFeatureUnavailable()) {
                showDialog(requireContext()) {
                    setMessage(getString(R.string.feature_unavail))
                    setPositiveButton(context.getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }

                return
            }

            // Only this row checks for a network connection. When offline it shows a dialog and
            // does not navigate.
            if (NetworkChecks.isNetworkAvailable(requireContext()))
                navigateToDirections(navController, SettingsFragmentDirections.actionToAccountSettings())
            else {
                showDialog(requireContext()) {
                    setMessage(getString(R.string.networkNotConnectedDefault))
                    setPositiveButton(context.getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
            }
        } else {
            val bundle = Bundle()
            bundle.putString("origin",  "account_settings")
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.LibreViewAccountRequired.key, bundle)

            val directions = SettingsFragmentDirections.actionToAgreementsGraph("createAnAccountFragment")
            navigateToDirections(navController, directions)
        }
    }

    /**
     * This row has no feature-unavailable or network check; with an account it always navigates to
     * account options.
     */
    private fun onAccountOptionsClick(view: View) {
        if (settingsViewModel.hasAccount()) {
            val directions = SettingsFragmentDirections.actionToAccountOptions()
            navigateToDirections(navController, directions)
        } else {
            val bundle = Bundle()
            bundle.putString("origin",  "accountOptionsTitle")
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.MissingLink.LibreViewAccountRequired.key, bundle)

            val directions = SettingsFragmentDirections.actionToAgreementsGraph("createAnAccountFragment")
            navigateToDirections(navController, directions)
        }
    }

    private fun showTargetRangeMgText(minValue: Int, maxValue: Int) {
        // The stored values are shown as they are, with no conversion, for example 70 and 180
        // become "70 - 180 mg/dL".
        binding.txtTargetGlucoseRange.setText("$minValue - $maxValue mg/dL")
    }

    private fun showTargetRangeMmolText(minValue: Int, maxValue: Int) {
        // Each bound is converted from mg/dL to mmol/L and rounded to one decimal place. For
        // example, a converted value of 3.888 shows as "3.9". String.format uses the default
        // locale, so the decimal separator can be a comma.
        val minMmol = GlucoseUnit.MMOL_PER_LITER.convertFrom(minValue, GlucoseUnit.MG_PER_DECILITER)
        val maxMmol = GlucoseUnit.MMOL_PER_LITER.convertFrom(maxValue, GlucoseUnit.MG_PER_DECILITER)

        val minText = String.format("%.1f", minMmol)
        val maxText = String.format("%.1f", maxMmol)
        binding.txtTargetGlucoseRange.setText("$minText - $maxText mmol/L")
    }
}
