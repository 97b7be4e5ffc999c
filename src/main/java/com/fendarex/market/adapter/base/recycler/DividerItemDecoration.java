/*
 * Passes context and orientation straight to the support library's DividerItemDecoration and adds
 * no behavior of its own.
 */
package com.fendarex.market.adapter.base.recycler;

import android.content.Context;

/**
 * The theme's list divider between rows; orientation is LinearLayoutManager's.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
