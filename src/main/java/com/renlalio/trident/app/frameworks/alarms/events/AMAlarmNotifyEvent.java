/*
 * An alarm the engine raised or updated: its notification type and alarm id (4 is signal loss), the
 * reading and trend behind it, when it was raised and at which sensor life count. Written in Java so
 * that Kotlin callers can read each value both as a property and through its getter.
 */
package com.renlalio.trident.app.frameworks.alarms.events;

import java.util.Date;

import app.glucose2.Trend;

public class AMAlarmNotifyEvent extends AMEvent {
    private final int notifyType;
    private final int alarmId;
    private final double currentReading;
    private final Trend trend;
    private final Date notifyDate;
    private final int lifeCount;
    private final boolean actionable;
    private final int dqFlag;

    public AMAlarmNotifyEvent(int notifyType, int alarmId, double currentReading, Trend trend,
                              Date notifyDate, int lifeCount, boolean actionable, int dqFlag) {
        this.notifyType = notifyType;
        this.alarmId = alarmId;
        this.currentReading = currentReading;
        this.trend = trend;
        this.notifyDate = notifyDate;
        this.lifeCount = lifeCount;
        this.actionable = actionable;
        this.dqFlag = dqFlag;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public int getAlarmId() {
        return alarmId;
    }

    /** The glucose value in mg/dL, or the signal loss level for a signal loss alarm. */
    public double getCurrentReading() {
        return currentReading;
    }

    public Trend getTrend() {
        return trend;
    }

    public Date getNotifyDate() {
        return notifyDate;
    }

    public int getLifeCount() {
        return lifeCount;
    }

    public boolean isActionable() {
        return actionable;
    }

    /** The reading's data quality flag; 0 is good data. */
    public int getDqFlag() {
        return dqFlag;
    }

    @Override
    public String toString() {
        return "AMAlarmNotifyEvent(notifyType=" + notifyType + ", alarmId=" + alarmId
                + ", currentReading=" + currentReading + ", trend=" + trend + ", notifyDate=" + notifyDate
                + ", lifeCount=" + lifeCount + ", actionable=" + actionable + ", dqFlag=" + dqFlag + ")";
    }
}
