/*
 * Persists the current and last stage of a multi-step flow in preferences and keeps in-memory
 * caches of both. A setter updates the cache and the preference together, so later getters return
 * the cached value without touching storage. When nothing is stored, a getter caches null and
 * returns Idle, so each such call reads preferences again. The inPuckGens flag lives only in
 * memory and is never written to preferences.
 */
package app.sensor

import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.services.ServiceDirectory

/**
 * Stores the current and last stage of the new sensor apply flow in preferences,
 * keeping in-memory caches of both.
 */

private const val PREFKEY_NEW_SENSOR_APPLY_STAGE = "PREFKEY_NEW_SENSOR_APPLY_STAGE"
private const val PREFKEY_NEW_SENSOR_APPLY_LAST_STAGE = "PREFKEY_NEW_SENSOR_APPLY_LAST_STAGE"
object SensorApplyStageStore : SensorStageStore {

    private val serviceDirectory = ServiceDirectory.INSTANCE
    private val preferences = serviceDirectory.storageService.preferences


    enum class Stage {
        Idle,
        NavigateTermsOfUseNotice,
        NavigatePrivacyNotice,
        NavigatePhoneWarningsNotice,
        UpdateComplete,
        WarmUp
    }

    private var newSensorApplyStageCache: Stage? = null
    private var newSensorApplyLastStageCache: LastStage? = null
    private var inPuckGens: Boolean = false

    override fun setStage(value: Stage) {
        newSensorApplyStageCache = value
        preferences.set(PREFKEY_NEW_SENSOR_APPLY_STAGE, value)
    }

    override fun getStage(): Stage {
        // A cached value, set by a setter or by an earlier read that found a stored stage, skips
        // the preferences lookup.
        newSensorApplyStageCache?.let { return it }
        var stage: Stage? = preferences.read(
            PREFKEY_NEW_SENSOR_APPLY_STAGE,
            Stage::class.java,
            null,
        )
        newSensorApplyStageCache = stage
        return stage ?: Stage.Idle

    }

    override fun setLastStage(value: LastStage) {
        newSensorApplyLastStageCache = value
        preferences.set(PREFKEY_NEW_SENSOR_APPLY_LAST_STAGE, value)
    }

    override fun getLastStage():  LastStage {
        newSensorApplyLastStageCache?.let { return it }
        var stage:  LastStage? = preferences.read(
            PREFKEY_NEW_SENSOR_APPLY_LAST_STAGE,
            LastStage::class.java,
            null,
        )
        newSensorApplyLastStageCache = stage
        return stage ?: LastStage.Idle
    }

    /**
     * LastStage holds only the first three values of Stage, so not every stage can be recorded as
     * the last one.
     */
    enum class LastStage {
        Idle,
        NavigateTermsOfUseNotice,
        NavigatePrivacyNotice
    }

    fun getInPuckGens(): Boolean {
        return inPuckGens
    }

    fun setInPuckGens(inPuckGens: Boolean) {
        this.inPuckGens = inPuckGens
    }
}
