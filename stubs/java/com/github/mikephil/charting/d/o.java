package com.github.mikephil.charting.d;

/**
 * Stand-in for the chart library's entry: one value at one x index.
 */
public class o {

    private final float val;

    private final int xIndex;

    public o(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    /** The lowest point the entry reaches, for the data's minimum. */
    float low() {
        return val;
    }

    /** The highest point the entry reaches, for the data's maximum. */
    float high() {
        return val;
    }
}
