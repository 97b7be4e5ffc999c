package com.github.mikephil.charting.d;

import java.util.List;

/**
 * Stand-in for the chart library's line data set: a line's entries, color, width and fill.
 */
public class q extends l<o> {

    private int color;

    private float lineWidth = 1f;

    private boolean drawFilled;

    private float fillAlpha;

    public q(List<o> entries, String label) {
        super(entries, label);
    }

    public void l(int color) {
        this.color = color;
    }

    public void d(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void e(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public void a(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }
}
