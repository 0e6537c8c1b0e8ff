package com.renlalio.trident.app.stats;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The period a report covers: the chosen number of days up to its end time.
 */
public class ChartDateRange {

    /** The periods a report can be shown for. */
    public enum DaysToLoad {
        SEVEN(7), FOURTEEN(14), THIRTY(30), NINETY(90);

        public final int days;

        DaysToLoad(int days) {
            this.days = days;
        }
    }

    private final DaysToLoad daysToLoad;
    private final Date perceivedEndTime;

    public ChartDateRange(DaysToLoad daysToLoad, Date perceivedEndTime) {
        this.daysToLoad = daysToLoad;
        this.perceivedEndTime = perceivedEndTime;
    }

    public DaysToLoad getDaysToLoad() {
        return daysToLoad;
    }

    public Date getPerceivedEndTime() {
        return perceivedEndTime;
    }

    public Date getStartTime() {
        return new Date(perceivedEndTime.getTime() - TimeUnit.DAYS.toMillis(daysToLoad.days));
    }
}
