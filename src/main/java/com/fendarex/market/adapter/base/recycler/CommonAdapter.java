/*
 * Base RecyclerView adapter: onCreateViewHolder inflates layoutId into a RecyclerViewHolder, and
 * onBindViewHolder passes the item at that position to the subclass's convert. The list is kept by
 * reference, so the item count and contents follow the caller's list once it notifies.
 */
package com.fendarex.market.adapter.base.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fendarex.market.adapter.base.RecyclerViewHolder;

import java.util.List;

/**
 * A row of layoutId per item of the caller's list; convert binds an item to its row.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    private Context context;
    private int layoutId;
    private List<T> datas;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        this.context = context;
        this.layoutId = layoutId;
        this.datas = datas;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so the row gets the parent's layout params
        // and RecyclerView adds the row itself.
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        convert(holder, datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public abstract void convert(RecyclerViewHolder holder, T t);
}
