/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package com.github.mikephil.charting.renderer;

/** Draws a chart's x axis labels. */
public class XAxisRenderer {
}
