/*
 * Lists up to five StockData rows of type 0 with a nonzero status, ordered by status, each showing
 * name, price, gains and gain in a rise or fall colour chosen from the sign of the gains text. The
 * query runs in the constructor and again on every notifyDataSetChanged, so the database rather
 * than a caller's list is the data source; StockDialog builds a new adapter on each refresh.
 */
package com.fendarex.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendarex.market.MarketApp;
import com.fendarex.market.R;
import com.fendarex.market.entity.StockData;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * Stock list inside stock dialog view.
 */
public class StockListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Holo red for rising and holo green for falling rows, read once in the constructor.
     */
    private int riseColor;
    private int fallColor;

    private DbUtils dbManager;

    private List<StockData> stocks;

    /**
     * Start index of the sublist taken in notifyDataSetChanged; it stays 0 in this class, so both
     * queries keep rows 0 to size - 1.
     */
    private int firstIndex = 0;

    public StockListAdapter(Context context) {
        this.context = context;

        riseColor = context.getResources().getColor(android.R.color.holo_red_light);
        fallColor = context.getResources().getColor(android.R.color.holo_green_dark);

        dbManager = MarketApp.getDb();

        try {
            // findAll may return null or an empty list, and both leave getCount at 0. With eight
            // matching rows size is 5 and rows 0 to 4 are kept; with three, all three are kept.
            stocks = dbManager.findAll(Selector.from(StockData.class).where("type", "=", 0).and("status", "!=", 0).orderBy("status"));
            if (stocks != null && !stocks.isEmpty()) {
                int size = stocks.size() > 5 ? 5 : stocks.size();
                // subList returns a view over the queried list, not a copy.
                stocks = stocks.subList(0, size);
            }
        } catch (DbException e) {
            // On a query error stocks stays null and the list shows no rows.
            e.printStackTrace();
        }
    }

    /**
     * Queries the database again before redrawing. When the query finds nothing the list is
     * redrawn empty.
     */
    @Override
    public void notifyDataSetChanged() {

        try {
            // If the query throws, stocks keeps its previous rows and the redraw below still
            // happens.
            stocks = dbManager.findAll(Selector.from(StockData.class).where("type", "=", 0).and("status", "!=", 0).orderBy("status"));
            if (stocks != null && !stocks.isEmpty()) {
                int size = stocks.size() > 5 ? 5 : stocks.size();
                stocks = stocks.subList(firstIndex, size);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // The base call notifies registered observers so the list view redraws with the new rows.
        super.notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return stocks != null ? stocks.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return stocks != null ? stocks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.lockscreen_stock_item, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.stock_name);
            holder.priceView = (TextView) convertView.findViewById(R.id.stock_price);
            holder.gainsView = (TextView) convertView.findViewById(R.id.stock_gains);
            holder.gainView = (TextView) convertView.findViewById(R.id.stock_gain);


            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        StockData stock = stocks.get(position);

        holder.nameView.setText(stock.getName());
        holder.priceView.setText(stock.getCurrentPrice());
        holder.gainsView.setText(stock.getGains());
        holder.gainView.setText(stock.getGain());

        // A gains text starting with "-" selects fallColor for price, gains and gain; anything
        // else, zero included, uses riseColor.
        int color = riseColor;
        if (stock.getGains().startsWith("-"))
            color = fallColor;

        holder.priceView.setTextColor(color);
        holder.gainsView.setTextColor(color);
        holder.gainView.setTextColor(color);

        return convertView;
    }

    private class ViewHolder {
        public TextView nameView;
        public TextView priceView;
        public TextView gainsView;
        public TextView gainView;
    }
}
