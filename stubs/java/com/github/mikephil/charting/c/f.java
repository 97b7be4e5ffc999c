package com.github.mikephil.charting.c;

/**
 * Stand-in for the chart library's x axis: keeps its position, label skip and label clipping
 * setting.
 */
public class f extends a {

    /** Where the x axis sits. */
    public enum a_2 {
        BOTTOM
    }

    private a_2 position = a_2.BOTTOM;

    private int labelsToSkip;

    private boolean avoidFirstLastClipping;

    public void a(a_2 position) {
        this.position = position;
    }

    public void e(int labelsToSkip) {
        this.labelsToSkip = labelsToSkip;
    }

    public void f(boolean avoidFirstLastClipping) {
        this.avoidFirstLastClipping = avoidFirstLastClipping;
    }
}
