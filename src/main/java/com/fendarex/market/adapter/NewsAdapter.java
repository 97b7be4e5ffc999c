/*
 * Binds StockNews items to compact rows of title and a month-day hour:minute time. It matches
 * HeadNewsAdapter except for the item layout and the shorter time format without the year, and a
 * null list counts as empty.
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

public class NewsAdapter extends BaseAdapter {

    private List<StockNews> newsList;

    private Context context;

    public NewsAdapter(List<StockNews> newsList, Context context) {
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

            convertView = LayoutInflater.from(context).inflate(R.layout.item_news_list, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
            holder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder)convertView.getTag();

        StockNews news = newsList.get(position);

        holder.titleView.setText(news.getTitle());

        // ctime is taken as seconds and scaled to milliseconds for Date, with the long literal
        // keeping large values from overflowing; e.g. ctime 90 becomes 90000.
        String time = formatTime(news.getCtime() * 1000L);
        holder.timeView.setText(time);

        return convertView;
    }

    private class ViewHolder {
        public TextView titleView;
        public TextView timeView;
    }

    /**
     * Uses the default time zone; the pattern shows only month, day, hour and minute.
     */
    public String formatTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
        return formatter.format(date);
    }
}
