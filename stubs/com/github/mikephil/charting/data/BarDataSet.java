/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import z2.a_2;

/** A series of bars with their colours and value text style. */
public class BarDataSet implements a_2 {
    private final List<c_2> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f;
    private Typeface valueTypeface = Typeface.DEFAULT;

    public BarDataSet(List<c_2> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<c_2> getEntries() { return entries; }

    public String getLabel() { return label; }

    public List<Integer> getColors() { return colors; }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    public int getValueTextColor() { return valueTextColor; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public float getValueTextSize() { return valueTextSize; }

    public void setValueTextSize(float size) { valueTextSize = size; }

    public Typeface getValueTypeface() { return valueTypeface; }

    public void setValueTypeface(Typeface typeface) { valueTypeface = typeface; }

    public void I(int color) { setValueTextColor(color); }

    public void l0(float size) { setValueTextSize(size); }

    public void z(Typeface typeface) { setValueTypeface(typeface); }
}
