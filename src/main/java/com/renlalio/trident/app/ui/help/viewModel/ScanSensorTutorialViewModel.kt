/*
 * Supplies a fixed three-step sensor-scanning tutorial, where each step pairs a drawable, an image
 * alignment, a string resource and a text value. uiModel returns that same list, which is built
 * when the ViewModel is created.
 */
package com.renlalio.trident.app.ui.help.viewModel

import androidx.lifecycle.ViewModel
import com.renlalio.trident.app.util.ImageAlignment
import com.freestylelibre3.app.es.R
import model.ScanSensorStep

class ScanSensorTutorialViewModel : ViewModel() {

    /**
     * Steps one and three center their image, and step two aligns it to the start.
     */
    private val scanSensorList = listOf(
        ScanSensorStep(
            R.drawable.svg_start_sensor_tutorial_1_v3, ImageAlignment.Center,
            scanSensorText = R.string.scanSensorTextStep1Android, "www.google.com"
        ),
        ScanSensorStep(
            R.drawable.svg_start_sensor_tutorial_2_v3, ImageAlignment.Start,
            scanSensorText = R.string.scanSensorTextStep2Android, "www.yahoo.com"
        ),
        ScanSensorStep(
            R.drawable.svg_start_sensor_tutorial_3_v3, ImageAlignment.Center,
            scanSensorText = R.string.scanSensorTextStep3, "www.rediff.com"
        )
    )

    val uiModel by lazy(LazyThreadSafetyMode.NONE) { scanSensorList }
}
