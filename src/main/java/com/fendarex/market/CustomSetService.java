/*
 * Feeds rows to a remote list widget. onGetViewFactory returns a StockRemoteViewsFactory that
 * reads StockData rows with type 0 and a nonzero status, ordered by status, from the database that
 * MarketApp.getDb shares. onDataSetChanged re-reads the font mode and reloads the rows. getViewAt
 * turns one row into a stock_info_item view, coloured by the sign of its gains, with a click
 * fill-in intent carrying the stock's cid. getViewAt relies on onDataSetChanged having set
 * fontSize and fontMode.
 */
package com.fendarex.market;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fendarex.market.entity.StockData;
import com.fendarex.market.util.AppSettings;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class CustomSetService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StockRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the last query result in stocks and builds one RemoteViews per position from it.
     * Colours and the database handle are fixed at construction, and font settings change only on
     * a data refresh.
     */
    class StockRemoteViewsFactory implements RemoteViewsFactory {

        private final Context context;

        private DbUtils db;
        private List<StockData> stocks; // 数据源,要显示的股票数据

        private int fontSize;
        private int riseColor;
        private int fallColor;
        /**
         * Mode 0 selects the normal font size and shows the high/low fields, and any other value
         * selects the big size and hides them.
         */
        private int fontMode;
        private int refreshRate;

        /**
         * Refresh mode 0 gives 4, and any other mode gives 2.
         */
        private void updateRefreshRate() {
            if (AppSettings.getInstance().getRefreshMode() == 0)
                refreshRate = 4;
            else
                refreshRate = 2;
        }

        /**
         * Loads the first list here so getCount has rows before any data change. A DbException
         * leaves stocks null, and getCount then reports 0.
         */
        public StockRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            db = MarketApp.getDb();
            riseColor = this.context.getResources().getColor(
                    android.R.color.holo_red_light);
            fallColor = this.context.getResources().getColor(
                    android.R.color.holo_green_dark);
            try {
                stocks = db.findAll(Selector.from(StockData.class).where("type", "=", 0)
                        .and("status", "<>", 0).orderBy("status"));
            } catch (DbException e) {
                e.printStackTrace();
            }
            // Looper.prepare throws if the thread already has a looper, so it is called only when
            // there is none.
            if (Looper.myLooper() == null)
                Looper.prepare();
        }

        @Override
        public void onCreate() {
        }

        /**
         * Font size comes from a pixel dimension chosen by font mode, and the same query as the
         * constructor then replaces the list.
         */
        @Override
        public void onDataSetChanged() {
            fontMode = AppSettings.getInstance().getFontMode();
            if (fontMode == 0)
                fontSize = context.getResources().getDimensionPixelSize(
                        R.dimen.stock_info_font_size);
            else
                fontSize = context.getResources().getDimensionPixelSize(
                        R.dimen.stock_info_big_font_size);
            // On a DbException the previous list stays in place.
            try {
                stocks = db.findAll(Selector.from(StockData.class).where("type", "=", 0)
                        .and("status", "<>", 0).orderBy("status"));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroy() {
            stocks.clear();
        }

        @Override
        public int getCount() {
            // A null list, as left by a failed first query, counts as empty.
            return stocks == null ? 0 : stocks.size();
        }

        // 创建并且填写从position下标的数据
        @Override
        public RemoteViews getViewAt(int position) {
            // Positions outside the current list give null rather than an exception.
            if (position < 0 || position >= stocks.size())
                return null;
            StockData stock = stocks.get(position);
            if (stock == null)
                return null;

            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.stock_info_item);
            rv.setTextViewText(R.id.stock_name, stock.getName());
            // COMPLEX_UNIT_PX matches the pixel value from getDimensionPixelSize.
            rv.setTextViewTextSize(R.id.stock_name, TypedValue.COMPLEX_UNIT_PX, fontSize);
            rv.setTextViewText(R.id.stock_price, stock.getCurrentPrice());
            rv.setTextViewTextSize(R.id.stock_price, TypedValue.COMPLEX_UNIT_PX, fontSize);
            rv.setTextViewText(R.id.stock_gains, stock.getGains());
            rv.setTextViewTextSize(R.id.stock_gains, TypedValue.COMPLEX_UNIT_PX, fontSize);
            rv.setTextViewText(R.id.stock_gain, stock.getGain());
            rv.setTextViewTextSize(R.id.stock_gain, TypedValue.COMPLEX_UNIT_PX, fontSize);
            rv.setTextViewText(R.id.stock_price_h, stock.getHighestPrice());
            rv.setTextViewTextSize(R.id.stock_price_h, TypedValue.COMPLEX_UNIT_PX, fontSize);
            rv.setTextViewText(R.id.stock_price_l, stock.getLowestPrice());
            rv.setTextViewTextSize(R.id.stock_price_l, TypedValue.COMPLEX_UNIT_PX, fontSize);

            // Only a gains string starting with "-" picks fallColor. For example, "-1.20" is drawn
            // in green, while "0.00" or "+0.50" stays red.
            int color = riseColor;
            if (stock.getGains().startsWith("-")) {
                color = fallColor;
            }
            rv.setTextColor(R.id.stock_price, color);
            rv.setTextColor(R.id.stock_gains, color);
            rv.setTextColor(R.id.stock_gain, color);
            // High and low are each compared with the past price as floats. With past 10.2, a high
            // of 10.5 is red, and a high equal to 10.2 is red as well.
            if (Float.valueOf(stock.getHighestPrice()) >= Float.valueOf(stock
                    .getPastPrice())) {
                rv.setTextColor(R.id.stock_price_h, riseColor);
            } else {
                rv.setTextColor(R.id.stock_price_h, fallColor);
            }
            // With past 10.2, a low of 9.8 gets fallColor, and a low of 10.2 or more gets
            // riseColor.
            if (Float.valueOf(stock.getLowestPrice()) >= Float.valueOf(stock
                    .getPastPrice())) {
                rv.setTextColor(R.id.stock_price_l, riseColor);
            } else {
                rv.setTextColor(R.id.stock_price_l, fallColor);
            }
            // GONE, not INVISIBLE, so in big-font mode the high/low values and their H/L labels
            // take no space in the row.
            if (fontMode == 0) {
                rv.setViewVisibility(R.id.stock_price_h, View.VISIBLE);
                rv.setViewVisibility(R.id.stock_price_l, View.VISIBLE);
                rv.setViewVisibility(R.id.tv_H, View.VISIBLE);
                rv.setViewVisibility(R.id.tv_L, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.stock_price_h, View.GONE);
                rv.setViewVisibility(R.id.stock_price_l, View.GONE);
                rv.setViewVisibility(R.id.tv_H, View.GONE);
                rv.setViewVisibility(R.id.tv_L, View.GONE);
            }
            // The platform merges this fill-in intent into the list's pending-intent template, so
            // a row click carries that row's cid as "qcode".
            Intent fillIntent = new Intent();
            fillIntent.putExtra("qcode", stock.getCid());
            rv.setOnClickFillInIntent(R.id.list_item_layout, fillIntent);
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(context.getPackageName(),
                    R.layout.loading_view);
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the single stock_info_item layout, so one view type is enough.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it follows a row's place in the status order rather than
            // the stock itself.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
