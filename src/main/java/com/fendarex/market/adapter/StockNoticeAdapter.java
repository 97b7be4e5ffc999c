/*
 * Adapts a list of StockNotice into ListView rows. It inflates item_news_list once per recycled
 * row and caches the row's two TextViews in a ViewHolder stored as the row's tag. The list is kept
 * by reference, so callers change it and then call notifyDataSetChanged.
 */
package com.fendarex.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.entity.StockNotice;

import java.util.List;

/**
 * A row per notice with its title and its time as the server sends it, in NewsAdapter's row
 * layout.
 */
public class StockNoticeAdapter extends BaseAdapter {

    private List<StockNotice> notices;

    private Context context;

    public StockNoticeAdapter(List<StockNotice> notices, Context context) {
        this.notices = notices;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView, which reads the list directly, is not asked for
        // any row.
        return notices != null ? notices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return notices != null ? notices.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            // Inflated with no parent, so the root layout parameters from the XML are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_news_list, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
            holder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder)convertView.getTag();

        StockNotice notice = notices.get(position);

        holder.titleView.setText(notice.getTitle());
        holder.timeView.setText(notice.getTime());

        return convertView;
    }

    private class ViewHolder {
        public TextView titleView;
        public TextView timeView;
    }
}
