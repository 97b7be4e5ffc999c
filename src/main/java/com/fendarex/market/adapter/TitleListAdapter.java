/*
 * Provides one TitleItemView row per string in the given list, reusing a recycled view and only
 * resetting its title. getItem returns null, so callers must read titles by position from their
 * own list.
 */
package com.fendarex.market.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fendarex.market.widget.TitleItemView;

import java.util.List;

public class TitleListAdapter extends BaseAdapter {

    private Context context;
    private List<String> titles;

    public TitleListAdapter(Context context, List<String> titles) {
        this.context = context;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        if (item == null) {
            // Every row this adapter returns is a TitleItemView, which the cast below relies on
            // when a view is recycled.
            item = new TitleItemView(context);
        }
        ((TitleItemView) item).setTitle(titles.get(position));
        return item;
    }
}
