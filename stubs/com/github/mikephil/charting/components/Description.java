/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package com.github.mikephil.charting.components;

/** A chart's description text. */
public class Description {
    public String text = "";
}
