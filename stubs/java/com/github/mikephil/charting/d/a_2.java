package com.github.mikephil.charting.d;

/**
 * Stand-in for the chart library's bar data: the bar data sets of one chart.
 */
public class a_2 extends n<b_2> {
}
