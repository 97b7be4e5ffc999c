/*
 * Shows a row of tab labels in a horizontally scrolling strip. setDataList rebuilds one TextView
 * per item. A click on a tab gives it the selected state and color first, then calls the listener
 * with the tab's index. The container wraps its width, so a long row of tabs can scroll while the
 * scroll bar stays hidden.
 */
package com.fendarex.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendarex.market.R;

import java.util.List;

/**
 * A horizontal strip of tab titles. A click marks the tab and tells the TabListener its index.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface TabListener {
        void onTabClick(int index);
    }

    private LinearLayout tabsContainer;

    private TabListener tabListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTabListener(TabListener listener) {
        tabListener = listener;
    }

    /** Builds one tab per item, replacing the old tabs; the first is marked. */
    public void setDataList(List list) {
        tabsContainer.removeAllViews();
        // Every tab gets the same horizontal padding. Vertical padding is zero because the tabs
        // fill the strip's height.
        int padding = getResources().getDimensionPixelSize(R.dimen.tab_strip_padding);
        for (int i = 0; i < list.size(); i++) {
            // A final copy of the loop index is captured, so each click listener reports its own
            // tab.
            final int index = i;
            TextView tab = new TextView(getContext());
            // String.valueOf lets any item type serve as a label.
            tab.setText(String.valueOf(list.get(i)));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markTab(index);
                    if (tabListener != null) {
                        tabListener.onTabClick(index);
                    }
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // With an empty list, markTab finds no children and nothing is marked.
        markTab(0);
    }

    /**
     * Every child is visited, so exactly one tab ends selected when the index is in range and none
     * otherwise. The cast holds because setDataList adds only TextViews.
     */
    private void markTab(int index) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(getResources().getColor(i == index
                    ? R.color.tab_strip_text_selected : R.color.tab_strip_text));
        }
    }
}
