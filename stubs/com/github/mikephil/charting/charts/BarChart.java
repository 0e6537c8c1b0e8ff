/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.renderer.XAxisRenderer;

/** A column chart: draws each series' bars, scaled to the largest value, with its value above each bar. */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private Description description = new Description();
    private XAxisRenderer xAxisRenderer = new XAxisRenderer();
    private float extraTopOffset;
    private float extraLeftOffset;
    private float extraRightOffset;

    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarData getBarData() { return data; }

    public BarData getData() { return data; }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() { return xAxis; }

    public Description getDescription() { return description; }

    public void setDescription(Description description) { this.description = description; }

    public float getExtraTopOffset() { return extraTopOffset; }

    public void setExtraTopOffset(float offset) { extraTopOffset = offset; }

    public float getExtraLeftOffset() { return extraLeftOffset; }

    public void setExtraLeftOffset(float offset) { extraLeftOffset = offset; }

    public float getExtraRightOffset() { return extraRightOffset; }

    public void setExtraRightOffset(float offset) { extraRightOffset = offset; }

    public XAxisRenderer getRendererXAxis() { return xAxisRenderer; }

    public void setXAxisRenderer(XAxisRenderer renderer) { xAxisRenderer = renderer; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float max = 0f;
        int count = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) max = Math.max(max, entry.getY());
            count = Math.max(count, set.getEntries().size());
        }
        if (count == 0) return;
        float left = extraLeftOffset, top = extraTopOffset + 20f;
        float width = getWidth() - left - extraRightOffset, height = getHeight() - top;
        float slot = width / count;
        for (BarDataSet set : data.getDataSets()) {
            paint.setTextSize(set.getValueTextSize());
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry entry = set.getEntries().get(i);
                float barTop = top + (max > 0 ? height * (1 - entry.getY() / max) : height);
                paint.setColor(set.getColors().isEmpty() ? 0xFF888888 : set.getColors().get(i % set.getColors().size()));
                canvas.drawRect(left + slot * i + slot * 0.1f, barTop, left + slot * (i + 0.9f), top + height, paint);
                paint.setColor(set.getValueTextColor());
                canvas.drawText(String.valueOf(entry.getY()), left + slot * i + slot * 0.1f, barTop - 4f, paint);
            }
        }
    }
}
