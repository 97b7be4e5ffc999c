package com.github.mikephil.charting.d;

import com.github.mikephil.charting.c.g;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's chart data base: the x labels and the data sets, with the
 * minimum and maximum of their entries (0 when there are none).
 */
public class n<T extends l<?>> {

    private final List<String> xVals;

    private final List<T> dataSets = new ArrayList<>();

    public n() {
        this(new ArrayList<String>());
    }

    public n(List<String> xVals) {
        this.xVals = xVals;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public void a(T dataSet) {
        dataSets.add(dataSet);
    }

    /** The lowest point of all entries. */
    public float i() {
        return range(null, true);
    }

    /** The highest point of all entries. */
    public float j() {
        return range(null, false);
    }

    /** The lowest point of the entries drawn against side. */
    public float a(g.a_2 side) {
        return range(side, true);
    }

    /** The highest point of the entries drawn against side. */
    public float b(g.a_2 side) {
        return range(side, false);
    }

    private float range(g.a_2 side, boolean min) {
        boolean found = false;
        float result = 0f;
        for (T set : dataSets) {
            if (side != null && set.side() != side) {
                continue;
            }
            for (o entry : set.getEntries()) {
                float v = min ? entry.low() : entry.high();
                if (!found || (min ? v < result : v > result)) {
                    result = v;
                    found = true;
                }
            }
        }
        return result;
    }
}
