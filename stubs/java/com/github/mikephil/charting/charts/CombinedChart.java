package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.b;
import com.github.mikephil.charting.c.f;
import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.d.m;

/**
 * Stand-in for the chart library's combined chart: a View, made from layouts, that keeps its
 * settings, axes and data. It draws only its no-data text, while it has no data.
 */
public class CombinedChart extends View {

    /** The kinds of data, in the order the chart draws them. */
    public enum a_2 {
        BAR, LINE, CANDLE
    }

    private final f xAxis = new f();

    private final g axisLeft = new g();

    private final g axisRight = new g();

    private final b legend = new b();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private m data;

    private String noDataText = "";

    private String description = "";

    private a_2[] drawOrder = {a_2.BAR, a_2.LINE, a_2.CANDLE};

    private boolean scaleEnabled = true;

    private boolean pinchZoom = true;

    private boolean doubleTapToZoomEnabled = true;

    private boolean dragEnabled = true;

    private boolean highlightEnabled = true;

    private boolean drawGridBackground = true;

    private boolean drawBarShadow;

    private float visibleXRangeMaximum;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
    }

    /** Drops the data, so the no-data text shows again. */
    public void B() {
        data = null;
        invalidate();
    }

    /**
     * Only stores the data and nothing here redraws, unlike the library's chart, which
     * recalculates its value ranges when data is set.
     */
    public void setData(m data) {
        this.data = data;
    }

    public m getData() {
        return data;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawOrder(a_2[] drawOrder) {
        this.drawOrder = drawOrder;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setDoubleTapToZoomEnabled(boolean doubleTapToZoomEnabled) {
        this.doubleTapToZoomEnabled = doubleTapToZoomEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setDrawBarShadow(boolean drawBarShadow) {
        this.drawBarShadow = drawBarShadow;
    }

    /** The most x values shown at once. */
    public void a(float visibleXRangeMaximum) {
        this.visibleXRangeMaximum = visibleXRangeMaximum;
    }

    public f getXAxis() {
        return xAxis;
    }

    public g getAxisLeft() {
        return axisLeft;
    }

    public g getAxisRight() {
        return axisRight;
    }

    public b getLegend() {
        return legend;
    }

    /**
     * Draws nothing once data is set, unlike the library's chart, which then draws its axes, grid
     * and data.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null && noDataText.length() > 0) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }
}
