package com.renlalio.trident.app.core.state;

import com.renlalio.trident.app.core.sensor.SensorState;
import com.renlalio.trident.app.core.state.application.ApplicationStatus;

import app.glucose2.SensorState2;

/**
 * Sensor state is reachable both as a separate value and error and as a whole SensorState; nothing
 * here ties them together, so an implementation decides whether setting one updates the others.
 */
public interface CorePreferences {
    SensorState.SensorStateValue getSensorState();

    void setSensorState(SensorState.SensorStateValue value);

    SensorState.SensorError getSensorError();

    void setSensorError(SensorState.SensorError value);

    SensorState getFullSensorState();

    void setFullSensorState(SensorState value);

    SensorState2 getSensorLifeState();

    void setSensorLifeState(SensorState2 value);

    ApplicationStatus getAppState();

    void setAppState(ApplicationStatus value);

    String getSensorId();

    void setSensorId(String sensorId);

    int getRemainingWarmup();

    void setRemainingWarmup(int remainingWarmup);

    int getRemainingWear();

    void setRemainingWear(int remainingWear);

    int getBleDisconnectCount();

    void setBleDisconnectCount(int count);

    int getEsaCheck();

    void setEsaCheck(int esaCheck);

    boolean isSensorPaired();

    void setSensorPaired(boolean paired);

    boolean isNaiEnabled();

    void setNaiEnabled(boolean enabled);
}
