package com.github.mikephil.charting.d;

import com.github.mikephil.charting.c.g;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's data set base: a labelled list of entries drawn against one
 * y axis side, with its colors.
 */
public class l<T extends o> {

    private final List<T> entries;

    private final String label;

    private g.a_2 axisSide = g.a_2.LEFT;

    private int[] colors;

    private boolean drawValues = true;

    private boolean highlightEnabled = true;

    public l(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<T>() : entries;
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    public void a(g.a_2 axisSide) {
        this.axisSide = axisSide;
    }

    public void a(int[] colors) {
        this.colors = colors;
    }

    public void a(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void c(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    g.a_2 side() {
        return axisSide;
    }
}
