/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** The chart's x axis: its range, label count, text style and label formatter, under the names the reports call. */
public class XAxis {
    public float axisMinimum;
    public float axisMaximum;
    public int labelCount;
    public boolean forceLabels;
    public int textColor;
    public float textSize;
    public float yOffset;
    public ValueFormatter valueFormatter;

    public void N(float min) { axisMinimum = min; }

    public void M(float max) { axisMaximum = max; }

    public void W(int count, boolean force) { labelCount = count; forceLabels = force; }

    public void h(int color) { textColor = color; }

    public void i(float size) { textSize = size; }

    public void k(float offset) { yOffset = offset; }

    public void Z(ValueFormatter formatter) { valueFormatter = formatter; }
}
