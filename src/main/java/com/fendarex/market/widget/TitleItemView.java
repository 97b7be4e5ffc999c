/*
 * A TextView row with equal padding on all sides from the title_item_padding dimension and
 * vertically centered text at 16 sp. setTitle only sets its text.
 */
package com.fendarex.market.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.fendarex.market.R;

/**
 * A row of the news source list, showing the source's title.
 */
public class TitleItemView extends TextView {

    public TitleItemView(Context context) {
        super(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.title_item_padding);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    public void setTitle(String title) {
        setText(title);
    }
}
