/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package com.github.mikephil.charting.interfaces.datasets;

/** The chart library's bar data set interface. */
public interface IBarDataSet {
}
