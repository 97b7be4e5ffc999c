package com.github.mikephil.charting.d;

/**
 * Stand-in for the chart library's line data: the line data sets of one chart.
 */
public class p extends n<q> {
}
