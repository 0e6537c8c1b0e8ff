/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** The chart's x axis: its range, label count, text style and label formatter. */
public class XAxis {
    public float axisMinimum;
    public float axisMaximum;
    public int labelCount;
    public boolean forceLabels;
    public int textColor;
    public float textSize;
    public float yOffset;
    public ValueFormatter valueFormatter;

    public void setAxisMinimum(float min) { axisMinimum = min; }

    public void setAxisMaximum(float max) { axisMaximum = max; }

    public void setLabelCount(int count, boolean force) { labelCount = count; forceLabels = force; }

    public void setTextColor(int color) { textColor = color; }

    public void setTextSize(float size) { textSize = size; }

    public void setYOffset(float offset) { yOffset = offset; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
}
