/*
 * Binds HotNews items to rows with title, time, an optional network image and a text summary. Each
 * row is switched between two forms: with an image URL it shows the image and a two-line title and
 * hides the summary; without one it shows the summary under a one-line title. Images load through
 * the shared image loader from NetComTools, with one drawable used as both placeholder and error
 * image.
 */
package com.fendarex.market.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fendarex.market.R;
import com.fendarex.market.entity.HotNews;
import com.fendarex.market.net.NetComTools;

import java.util.List;

public class HotNewsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Raw list; getView casts each element to HotNews, so any other element type throws
     * ClassCastException there.
     */
    private List newsList;
    private NetComTools netTools;

    public HotNewsAdapter(Context context, List newsList) {
        this.context = context;
        this.newsList = newsList;

        // Obtained once per adapter; its ImageLoader is handed to every NetworkImageView row.
        netTools = NetComTools.getInstance(context);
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
            holder.previewImage = (NetworkImageView)convertView.findViewById(R.id.niv_preview);
            holder.contentView = (TextView)convertView.findViewById(R.id.tv_content);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder)convertView.getTag();

        HotNews news = (HotNews)newsList.get(position);

        holder.titleView.setText(news.getTitle());

        String timeStr = news.getTime();
        // The time is set only for non-empty text.
        if (!TextUtils.isEmpty(timeStr))
            holder.timeView.setText(timeStr);

        String imageUrl = news.getImage();
        // Both branches set visibility and title lines explicitly because rows are recycled and
        // would otherwise keep the form of the item they last showed.
        if (!TextUtils.isEmpty(imageUrl)) {
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.contentView.setVisibility(View.GONE);
            holder.titleView.setSingleLine(false);
            holder.titleView.setMaxLines(2);

            holder.previewImage.setDefaultImageResId(R.drawable.default_img);
            holder.previewImage.setErrorImageResId(R.drawable.default_img);
            // Volley's NetworkImageView drops its earlier request when given a new URL, so a
            // recycled row shows this item's image.
            holder.previewImage.setImageUrl(news.getImage(), netTools.getImageLoader());
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.previewImage.setVisibility(View.GONE);
            holder.titleView.setSingleLine(true);
        }

        String description = news.getDescription();
        // A null description leaves the summary text unchanged.
        if (description != null) {
            holder.contentView.setText(description);
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView contentView;
        public NetworkImageView previewImage;
    }
}
