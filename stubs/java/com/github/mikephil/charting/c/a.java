package com.github.mikephil.charting.c;

/**
 * Stand-in for the chart library's axis base: keeps the line, grid and label settings the
 * fragment gives both axes.
 */
public class a extends b {

    protected boolean drawGridLines = true;

    protected boolean drawLabels = true;

    protected int gridColor;

    protected int axisLineColor;

    protected int textColor;

    protected float axisLineWidth = 1f;

    protected float gridLineWidth = 1f;

    public void a(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void c(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void a(int gridColor) {
        this.gridColor = gridColor;
    }

    public void b(int axisLineColor) {
        this.axisLineColor = axisLineColor;
    }

    public void c(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Keeps the width as given, where the chart library's axis converts it from dp to pixels.
     */
    public void a(float axisLineWidth) {
        this.axisLineWidth = axisLineWidth;
    }

    public void b(float gridLineWidth) {
        this.gridLineWidth = gridLineWidth;
    }
}
