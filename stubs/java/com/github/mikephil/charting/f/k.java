package com.github.mikephil.charting.f;

import com.github.mikephil.charting.c.g;

/**
 * Stand-in for the chart library's axis value formatter: turns an axis value into its label.
 */
public interface k {

    String a(float value, g yAxis);
}
