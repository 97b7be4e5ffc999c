package com.github.mikephil.charting.c;

/**
 * Stand-in for the chart library's limit line: a reference value drawn across a y axis.
 */
public class d {

    private final float limit;

    public d(float limit) {
        this.limit = limit;
    }
}
