/*
 * Binds StockNews items to rows showing a title and a creation time formatted with year, month,
 * day, hour and minute. A null list is treated as empty, so getView is not called for it.
 */
package com.fendarex.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.entity.StockNews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for news blocks.
 */
public class HeadNewsAdapter extends BaseAdapter {

    /**
     * Kept as given and may be null.
     */
    private List<StockNews> newsList;

    private Context context;

    public HeadNewsAdapter(List<StockNews> newsList, Context context) {
        this.newsList = newsList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return newsList != null ? newsList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return newsList != null ? newsList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_head_news_list, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
            holder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder)convertView.getTag();

        // getCount returns 0 for a null list, so this line runs only when the list exists.
        StockNews news = newsList.get(position);

        holder.titleView.setText(news.getTitle());

        // ctime is in seconds and Date takes milliseconds, so it is scaled by 1000; the long
        // literal keeps the product from overflowing if ctime is an int. E.g. ctime 60 becomes
        // 60000 ms.
        String time = formatTime(news.getCtime() * 1000L);
        holder.timeView.setText(time);

        return convertView;
    }

    private class ViewHolder {
        public TextView titleView;
        public TextView timeView;
    }

    /**
     * Builds a new formatter on each call and uses the default time zone with US locale digits.
     */
    public String formatTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return formatter.format(date);
    }
}
