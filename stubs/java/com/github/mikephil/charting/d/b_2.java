package com.github.mikephil.charting.d;

import java.util.List;

/**
 * Stand-in for the chart library's bar data set: bars with their colors.
 */
public class b_2 extends l<c> {

    public b_2(List<c> entries, String label) {
        super(entries, label);
    }
}
