package com.github.mikephil.charting.c;

import com.github.mikephil.charting.f.k;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's y axis: keeps its range, label count and position, limit
 * lines and value formatter.
 */
public class g extends a {

    /** The side a y axis (and the data sets drawn against it) sits on. */
    public enum a_2 {
        LEFT, RIGHT
    }

    /** Where the labels of a y axis are drawn. */
    public enum b_2 {
        INSIDE_CHART
    }

    private boolean drawAxisLine = true;

    private boolean startAtZero = true;

    private float minValue = Float.NaN;

    private float maxValue = Float.NaN;

    private int labelCount = 6;

    private boolean forceLabels;

    private b_2 labelPosition;

    private final List<d> limitLines = new ArrayList<>();

    private k formatter;

    public void g(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public void i(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void f(float minValue) {
        this.minValue = minValue;
    }

    public void g(float maxValue) {
        this.maxValue = maxValue;
    }

    public void a(int labelCount, boolean force) {
        this.labelCount = labelCount;
        this.forceLabels = force;
    }

    public void a(b_2 labelPosition) {
        this.labelPosition = labelPosition;
    }

    public void a(d limitLine) {
        limitLines.add(limitLine);
    }

    public void a(k formatter) {
        this.formatter = formatter;
    }
}
