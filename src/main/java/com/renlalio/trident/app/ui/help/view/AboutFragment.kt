/*
 * Fills an About screen with app, device, regulatory and recent-sensor details taken from app
 * configuration, preferences, the startup system configuration and the sensor store. Android calls
 * onCreate first, which registers a back handler, then onCreateView, which inflates the view
 * binding, then onViewCreated, which sets up the toolbar and calls populateDeviceInfo.
 * populateDeviceInfo fills the basic fields and then runs each update helper in turn. Most helpers
 * read a configuration flag as a string, parse it to a Boolean with a missing value counting as
 * false, and switch a group of views between VISIBLE and GONE. All of them write through the
 * shared binding.
 */
package com.renlalio.trident.app.ui.help.view

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.appConfig.SystemConfiguration
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.database.managers.SensorEntityManager
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3DPCRLInterface
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.DateUtil
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.views.viewModels.core.AppCountryResolver
import com.freestylelibre3.app.es.R
import startup.StartUpManager
import databinding.AboutBinding

/**
 * Implements the toolbar listener so the toolbar set up in onViewCreated can call back into
 * onNavigationClick.
 */
class AboutFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private val TAG = this.javaClass.name
    private val startupManager: StartUpManager = StartUpManager
    /**
     * Assigned in onCreateView, so every helper that touches it must run after that point, as
     * populateDeviceInfo does from onViewCreated.
     */
    private lateinit var binding: AboutBinding
    /**
     * A sensor whose status equals this value is reported to the warranty lookup as having ended
     * early.
     */
    private val SESNOR_STATUS_ENDED_EARLY = 4

    // Resolves the branding key from the configuration to a string resource; falls back to the key itself
    private fun getAboutBrandingName(): String {
        val getDmsAboutKeyAppName = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AboutMenuBranding.toString()).toString()
        return try {
            // getIdentifier returns 0 when no string resource has that name, and getString(0) then
            // throws, so the catch shows the raw configuration key instead.
            val resourceId = resources.getIdentifier(getDmsAboutKeyAppName, "string", context?.packageName)
            resources.getString(resourceId)
        } catch (ex: Exception) {
            getDmsAboutKeyAppName
        }
    }

    private fun updateBuildDateVisibility() {
        val showBuildDateKey =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.ShowBuildDateOnAboutScreen.toString())

        // Kotlin's String.toBoolean is true only for "true" in any letter case, so "TRUE" shows
        // the date while "yes" or "1" hides it.
        val shouldShowBuildDate = showBuildDateKey?.toString()?.toBoolean() ?: false

        if (shouldShowBuildDate) {
            val buildDateLabelText = getString(R.string.dateOfManufacture)
            // Label and value are joined with a newline so they render on two lines within one
            // TextView.
            val buildDateValue = buildDateLabelText + "\n" + "2024-12-30"

            binding.buildDateIcon.visibility = View.VISIBLE
            binding.buildDateLabel.visibility = View.VISIBLE
            binding.buildDateLabel.text = buildDateValue
        } else {
            binding.buildDateLabel.visibility = View.GONE
            binding.buildDateIcon.visibility = View.GONE
        }
    }

    private fun updateCeMarkVisibility() {
        val showCE =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.ShowCeMark.toString())
            // One flag drives the CE mark, the EC REP icon and the mailing address together, so
            // they are always shown or hidden as a group.
            val shouldShowCE = showCE?.toString()?.toBoolean() ?: false
        if (shouldShowCE) {
            binding.ceMark.visibility = View.VISIBLE
            binding.ecrepIcon.visibility = View.VISIBLE
            binding.mailingAddress.visibility = View.VISIBLE
        } else {
            binding.ceMark.visibility = View.GONE
            binding.ecrepIcon.visibility = View.GONE
            binding.mailingAddress.visibility = View.GONE
        }
    }

    private fun updateChRepVisibility() {
        val countryCode = AppPreferences.getCountryCode()
        // The comparison is case-sensitive, so only the exact code "CH" shows the Swiss
        // representative views.
        if (countryCode.equals("CH")) {
            binding.imageViewChRep.visibility = View.VISIBLE
            binding.textViewChRepMailngAddress.visibility = View.VISIBLE
        } else {
            binding.imageViewChRep.visibility = View.GONE
            binding.textViewChRepMailngAddress.visibility = View.GONE
        }
    }

    private fun updateMedicalDeviceLabel() {
        val shouldShowMedicalDevice = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.ShowMedicalDeviceOnAboutScreen.toString())

        if (shouldShowMedicalDevice?.toString()?.toBoolean() ?: false) {
            binding.medicalDeviceLabel.visibility = View.VISIBLE
        } else {
            binding.medicalDeviceLabel.visibility = View.GONE
        }
    }

    private fun updateUdiDisplay() {
        val shouldShowUdi =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.ShowUdi.toString())?.toString() ?: ""


        val udiValue =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AndroidUdi.toString()).toString()

        // The full version text is set whether or not the UDI section is shown.
        binding.softwareFullVersion.text = "3.6.3.11602"

        // Both the flag and a non-empty UDI are required; with UDI "X" the value reads
        // "(01)X(8012)3.6.3.11602", otherwise both UDI views are removed.
        if (shouldShowUdi.toBoolean() && udiValue.isNotEmpty()) {

            binding.udiValue.text = String.format(
                "(01)%s(8012)%s",
                udiValue,
                "3.6.3.11602"
            )
        } else {
            binding.udiLabel.visibility = View.GONE
            binding.udiValue.visibility = View.GONE
        }
    }

    private fun updateUkCaMarkVisibility() {
        val showCEMark =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.ShowCeMark.toString())

        // The UKCA mark reuses the CE flag, so it needs that flag to be true and the stored
        // country to be "GB".
        val shouldShowUK = showCEMark?.toString()?.toBoolean() ?: false

        val countryCode = AppPreferences.getCountryCode()

        if (shouldShowUK && (countryCode == "GB")) {
            binding.ukCAMark.visibility = View.VISIBLE
        } else {
            binding.ukCAMark.visibility = View.GONE
        }

    }

    private fun updateLast3Sensors() {

        // An empty result shows the no-sensor message and returns before any text is built.
        val sensorList = SensorEntityManager.findLatest(3)

        if (sensorList.isEmpty()) {
            binding.last3sensors.text = getString(R.string.sensorNotPresent)
            return
        }
        val txtLinesBuilder = StringBuilder()

        // Show at most three sensors
        val sensorListNot3 = if (sensorList.size <= 3) SensorEntityManager.findLatest(3).toList() else SensorEntityManager.findLatest(3).toList().subList(0, 3)

        sensorListNot3.forEachIndexed { index, sensor ->

            val mSensorInfoData = sensor

            // Add newline between entries (except for the first one)
            if (index > 0) {
                txtLinesBuilder.append("\n")
            }
            // Sensor status is reduced to a single ended-early flag for the warranty lookup.
            val sensorEndedEarly = mSensorInfoData.status == SESNOR_STATUS_ENDED_EARLY
            val lifeCount = mSensorInfoData.currentLifeCount
            // The lookup gets the activation time, an end time computed by offsetting activation
            // by currentLifeCount, and the current clock time; its result is formatted into the
            // sensorStatus string.
            val warrantyStatusResult = libre3DPCRLInterface.getInstance().getWarrantyCode(
                mSensorInfoData.serialNumber,
                mSensorInfoData.productType,
                mSensorInfoData.activationDateUTC,
                DateUtil.offsetBy(mSensorInfoData.activationDateUTC, lifeCount),
                AppClock.getCurrentTime(),
                sensorEndedEarly
            )

            // Some localizations show the serial number with a leading "4"
            if (AppPreferences.requiresSerialPrefix(mSensorInfoData.localization)) {
                // The prefix is added only after the warranty lookup, so the lookup receives the
                // serial without it while the displayed line includes it.
                mSensorInfoData.serialNumber = "4" + mSensorInfoData.serialNumber
            }

            // Each sensor adds two lines, serial then status, so three sensors give six lines
            // separated by the newlines added between entries.
            txtLinesBuilder.append(mSensorInfoData.serialNumber).append('\n')
                .append(getString(R.string.sensorStatus, warrantyStatusResult))
        }


        if (txtLinesBuilder.isNotEmpty()) {
            binding.last3sensors.text = txtLinesBuilder.toString()
        }

    }

    private fun populateDeviceInfo() {

        binding.appNameValue.text = getAboutBrandingName()
        val copyrightResponse =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.ShowPartOfFamilyMessage.toString())

        val showCopyright = copyrightResponse?.toString()?.toBoolean() ?: false

        if (showCopyright) {
            binding.partOfSystemText.visibility = View.VISIBLE
        } else {
            binding.partOfSystemText.visibility = View.GONE
        }

        // Get the version name
        val versionName = "3.6.3"

        // Split the version name by periods
        val parts = versionName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Only the first dot-separated part is shown, so "3.6.3" displays as "3".
        binding.softwareReleaseVersion.text = parts[0]
        // get the Reg num
        val systemConfiguration: SystemConfiguration? = startupManager.getSystemConfiguration()
        var mDeviceRegistrationNum: String? =
            systemConfiguration?.appRegistrationNumber

        // Registration views are made visible only for a non-blank number; otherwise they are left
        // as the layout defines them, and the product standard number below follows the same rule.
        if (!mDeviceRegistrationNum.isNullOrBlank()) {
            binding.registrationNumberLabel.visibility = View.VISIBLE
            binding.registrationNumberValue.visibility = View.VISIBLE
            binding.registrationNumberValue.text = mDeviceRegistrationNum
        }

        var productStandardNumber = systemConfiguration?.appProductStandardNumber
        if (!productStandardNumber.isNullOrBlank()) {
            binding.productStandardNumberLabel.visibility = View.VISIBLE
            binding.productStandardNumberValue.visibility = View.VISIBLE
            binding.productStandardNumberValue.text = productStandardNumber
        }

        binding.osVersion.text = Build.VERSION.RELEASE
        binding.phoneModel.text =
            String.format("%s (%s)", Build.MODEL, Build.MANUFACTURER)
        // Turns the stored country code into a display name using the current context.
        binding.appCountry.text = AppCountryResolver.resolveCountryName(
            requireContext(),
            AppPreferences.getCountryCode()
        )

        val manufacturerConfig =
            AppConfigManager.findByName(AppConfigConstKeys.UserSettingsKeys.ManufacturerAddress.toString())
        // The text is the string form of whatever configValue the matching configuration entry
        // holds.
        binding.manufacturerAddress.text = manufacturerConfig?.configValue.toString()

        val skuConfig =
            AppConfigManager.findByName(AppConfigConstKeys.UserSettingsKeys.SkuNumber.toString())
        binding.skuNumber.text = skuConfig?.configValue.toString()

        // The helpers run after the base fields are filled, and each one reads its own flag or
        // data source.
        updateLast3Sensors()
        updateBuildDateVisibility()
        updateMedicalDeviceLabel()
        updateCeMarkVisibility()
        updateChRepVisibility()
        updateUdiDisplay()
        updateUkCaMarkVisibility()

    }

    private fun processBackPressed() {
        // Back presses go to the navigation graph through the helper instead of the default
        // back-stack pop.
        NavigationHelper.navigateToNavGraph(navController)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing the fragment as lifecycle owner keeps the callback active only while the
        // fragment is started and removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            processBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment framework attaches the returned root view to
        // the container itself.
        binding = AboutBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Passing this as the listener sends taps on the menu icon to onNavigationClick.
        binding.toolbar.toolbarLayout.setup(
            this,
            R.string.about,
            R.drawable.ic_menu
        )

        binding.toolbar.toolbarLayout.setAccessibilityContentDescription(0)

        // Runs here rather than in onCreate because every helper writes into the binding inflated
        // in onCreateView.
        populateDeviceInfo()
    }

    override fun onNavigationClick() {
        // The navigation icon toggles the drawer through the shared main view model.
        tridentMainViewModel.shouldToggleDrawer()
    }
}
