package com.renlalio.trident.app.frameworks.mobileservices.libre3

import java.util.Date

/** Works out the warranty code the About screen shows for each of the last sensors. */
class libre3DPCRLInterface private constructor() {

    /**
     * A code of the sensor's end state (E ended early, A still within its life, C life completed),
     * its product type and the whole hours it was worn up to its life end or now, whichever is first.
     */
    fun getWarrantyCode(
        serialNumber: String,
        productType: Int,
        activationDate: Date,
        lifeEndDate: Date,
        currentTime: Date,
        endedEarly: Boolean
    ): String {
        val wornUntil = if (currentTime.before(lifeEndDate)) currentTime else lifeEndDate
        val hoursWorn = maxOf(0L, (wornUntil.time - activationDate.time) / 3_600_000L)
        val state = when {
            endedEarly -> "E"
            currentTime.before(lifeEndDate) -> "A"
            else -> "C"
        }
        return String.format("%s%d-%04d", state, productType, hoursWorn)
    }

    companion object {
        private val sharedInstance by lazy { libre3DPCRLInterface() }

        @JvmStatic
        fun getInstance(): libre3DPCRLInterface = sharedInstance
    }
}
