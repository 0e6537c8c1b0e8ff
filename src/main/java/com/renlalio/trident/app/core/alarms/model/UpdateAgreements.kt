package com.renlalio.trident.app.core.alarms.model

/**
 * Whether an agreements refresh is running, so a second one does not start alongside it.
 */
object UpdateAgreements {

    enum class UpdateAgreementsStage {
        Idle,
        InProgress
    }

    @Volatile
    private var stage: UpdateAgreementsStage = UpdateAgreementsStage.Idle

    val isInProgress: Boolean
        get() = stage == UpdateAgreementsStage.InProgress

    fun setUpdateAgreementsStage(stage: UpdateAgreementsStage) {
        this.stage = stage
    }
}
