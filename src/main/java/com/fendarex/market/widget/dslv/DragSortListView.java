/*
 * Subclass of the library's drag-sort ListView that adds nothing and can only be inflated from XML
 * attributes.
 */
package com.fendarex.market.widget.dslv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drag-sort list of the custom tab's edit mode, set up by its dslv attributes in the layout.
 */
public class DragSortListView extends com.mobeta.android.dslv.DragSortListView {

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
