package com.github.mikephil.charting.d;

/**
 * Stand-in for the chart library's bar entry: one bar height at one x index.
 */
public class c extends o {

    public c(float val, int xIndex) {
        super(val, xIndex);
    }
}
