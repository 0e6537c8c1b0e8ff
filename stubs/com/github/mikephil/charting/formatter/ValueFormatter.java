/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package com.github.mikephil.charting.formatter;

/** Turns an axis value into its label. */
public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
