package app.sensor

import app.sensor.SensorApplyStageStore.LastStage
import app.sensor.SensorApplyStageStore.Stage

/** Where the new-sensor apply flow keeps its current and last stage. */
interface SensorStageStore {
    fun setStage(value: Stage)

    fun getStage(): Stage

    fun setLastStage(value: LastStage)

    fun getLastStage(): LastStage
}
