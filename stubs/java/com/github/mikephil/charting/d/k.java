package com.github.mikephil.charting.d;

/**
 * Stand-in for the chart library's candle entry: one bar's high, low, open and close at one x
 * index. Its value is the close; its range runs from low to high.
 */
public class k extends o {

    private final float high;

    private final float low;

    private final float open;

    public k(int xIndex, float high, float low, float open, float close) {
        super(close, xIndex);
        this.high = high;
        this.low = low;
        this.open = open;
    }

    @Override
    float low() {
        return low;
    }

    @Override
    float high() {
        return high;
    }
}
