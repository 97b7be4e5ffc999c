package com.github.mikephil.charting.d;

import android.graphics.Paint;

import java.util.List;

/**
 * Stand-in for the chart library's candle data set: candles with their shadow color and the
 * paint styles of falling and rising bodies.
 */
public class j extends l<k> {

    private int shadowColor;

    private Paint.Style decreasingStyle = Paint.Style.FILL;

    private Paint.Style increasingStyle = Paint.Style.STROKE;

    public j(List<k> entries, String label) {
        super(entries, label);
    }

    public void d(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void a(Paint.Style decreasingStyle) {
        this.decreasingStyle = decreasingStyle;
    }

    public void b(Paint.Style increasingStyle) {
        this.increasingStyle = increasingStyle;
    }
}
