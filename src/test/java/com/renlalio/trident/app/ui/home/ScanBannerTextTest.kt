package com.renlalio.trident.app.ui.home

import app.glucose.GlycemicAlarmStatus
import app.glucose2.GlucoseSettingsProvider
import app.units2.GlucoseUnit
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel
import com.renlalio.trident.app.ui.home.viewmodel.buildGlucoseAlarmText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ranges.ResultRange

/** The text under the glucose value: measurable range first, then the alarm against the target range. */
@RunWith(RobolectricTestRunner::class)
class ScanBannerTextTest {
    private val app = RuntimeEnvironment.getApplication()
    private val banner = ScanBannerViewModel(app)

    private fun text(status: GlycemicAlarmStatus, mgdl: Double, range: ResultRange = ResultRange.InRange) =
        banner.buildGlucoseAlarmText(status, mgdl, 0.0, range, ResultRange.InRange, 70, 180)

    @Test
    fun measurableRangeOutranksTheAlarmAndANormalValueOutsideTheTargetGetsNoText() {
        GlucoseSettingsProvider.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)

        assertEquals(app.getString(R.string.glucoseAboveRange), text(GlycemicAlarmStatus.HIGH_GLUCOSE, 510.0, ResultRange.AboveRange))
        assertEquals(app.getString(R.string.glucoseLow), text(GlycemicAlarmStatus.LOW_GLUCOSE, 60.0))
        assertEquals("", text(GlycemicAlarmStatus.NORMAL_GLUCOSE, 69.9))
        assertEquals(app.getString(R.string.glucoseInRange), text(GlycemicAlarmStatus.ALARM_NOT_DETERMINED, 100.0))
    }
}
