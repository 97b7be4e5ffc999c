package com.github.mikephil.charting.d;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the chart library's combined data: line, candle and bar data over one set of x
 * labels. Its data sets are those of the parts added, so its minimum and maximum cover them all.
 */
public class m extends n<l<?>> {

    private i candleData;

    private boolean drawValues = true;

    public m(List<String> xVals) {
        super(xVals);
    }

    public m(String[] xVals) {
        super(Arrays.asList(xVals));
    }

    public void a(p lineData) {
        getDataSets().addAll(lineData.getDataSets());
    }

    public void a(i candleData) {
        this.candleData = candleData;
        getDataSets().addAll(candleData.getDataSets());
    }

    public void a(a_2 barData) {
        getDataSets().addAll(barData.getDataSets());
    }

    public void a(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public i getCandleData() {
        return candleData;
    }
}
