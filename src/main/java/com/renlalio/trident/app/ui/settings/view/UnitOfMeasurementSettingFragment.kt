/*
 * Shows a read-only screen with the current country and glucose unit label from SettingsManager.
 * Both the OK button and the toolbar back action just call onBackPressed, so this screen never
 * changes a setting.
 */
package com.renlalio.trident.app.ui.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.freestylelibre3.app.es.R
import databinding.UnitOfMeasurementSettingBinding

class UnitOfMeasurementSettingFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {
    private lateinit var binding: UnitOfMeasurementSettingBinding
    /**
     * This holds a reference to the SettingsManager object, not a separate instance.
     */
    private val settingsManager = SettingsManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = UnitOfMeasurementSettingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.unitOfMeasurementTitle, R.drawable.ic_arrow_back)
        // Both texts are read once when the view is created. They are not refreshed if the
        // settings change while the screen is open.
        binding.txtCountryName.text = settingsManager.getCountry()
        binding.txtUnits.text = settingsManager.glucoseUnitLabel
        binding.btnUnitMeasurementOk.setOnClickListener { onBackPressed() }
    }

    override fun onNavigationClick() {
        onBackPressed()
    }
}
