package com.github.mikephil.charting.d;

/**
 * Stand-in for the chart library's candle data: the candle data sets of one chart.
 */
public class i extends n<j> {
}
