package com.github.mikephil.charting.c;

/**
 * Stand-in for the chart library's chart part (legend, axes): it can be turned off and keeps its
 * text size.
 */
public class b {

    protected boolean enabled = true;

    protected float textSize = 10f;

    public void e(boolean enabled) {
        this.enabled = enabled;
    }

    public void e(float textSize) {
        this.textSize = textSize;
    }
}
