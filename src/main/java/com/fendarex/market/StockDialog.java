/*
 * Shows a quote panel as a system overlay dialog, filled from rows in the local database. onCreate
 * runs setupWindow, which inflates the layout, sizes and places the window and registers the
 * dialog as its own show and dismiss listener, so onShow and onDismiss depend on it having run.
 * Each show registers updateReceiver and sends message 0 to handler, and each update broadcast
 * sends message 1. Both paths reach loadStocks, which rebuilds stocks and flashTime and ends in
 * refreshViews to bind the views, while dismiss unregisters the receiver.
 */
package com.fendarex.market;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fendarex.market.adapter.StockListAdapter;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.PrefsHelper;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StockDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    /**
     * Context from the constructor; it inflates the layout, reads resources and preferences, and
     * both registers and unregisters updateReceiver, so both calls use the same context.
     */
    private Context context;

    /**
     * Inflated in setupWindow; every lookup in bindIndexRows and refreshViews goes through it, so
     * those must not run before onCreate.
     */
    private View rootView;

    /**
     * Created in the constructor and registered in onShow; it only forwards to handler with what =
     * 1, which makes loadStocks use the current time.
     */
    private BroadcastReceiver updateReceiver;

    private DbUtils dbManager;

    /**
     * Opaque ARGB colour for index rows whose gains text has no leading minus sign; downColor is
     * used when it has one.
     */
    private int upColor = 0xFFFF4444;

    private int downColor = 0xFF669900;

    private boolean enabled = true;

    /**
     * loadStocks fills these by type (gold 4, USD/CNY 3, BTC 1, LTC 2) only when the matching lock
     * setting is on; otherwise each keeps its earlier value, null at first.
     */
    private StockData goldData = null;
    private StockData usdCnyData = null;
    private StockData btcData = null;
    private StockData ltcData = null;

    /**
     * Text shown in time_txt; it is also saved under "old_flash_time" on every load that gets that
     * far.
     */
    private String flashTime;

    /**
     * Rebuilt on each load in the order of the codes in the selected resource entry, skipping
     * codes with no row.
     */
    private List<StockData> stocks;

    /**
     * Message 0 comes from onShow and message 1 from the receiver; any what other than 0 takes the
     * loadOld = false path.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0)
                loadStocks(true);
            else
                loadStocks(false);
        }
    };

    public StockDialog(Context context) {
        super(context);
        this.context = context;

        // The action checked here must match the one added to the filter in onShow, or no
        // broadcast reaches the handler.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.fendarex.market.update.widget".equals(intent.getAction())) {
                    handler.sendEmptyMessage(1);
                }
            }
        };

        // Database handle from MarketApp; StockListAdapter reads StockData through the same
        // getter.
        dbManager = MarketApp.getDb();

        enabled = AppSettings.getInstance().isSyncEnabled();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs once per dialog instance, before the first show, so the layout and listeners exist
        // by the time onShow fires.
        setupWindow();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Gravity is read again on every show so a change to the position setting applies without
        // recreating the dialog; 0 is top, 1 centre and any other value bottom.
        int position = AppSettings.getInstance().getLockGravity();
        if (position == 0) {
            params.gravity = Gravity.TOP;
        } else if (position == 1) {
            params.gravity = Gravity.CENTER;
        } else {
            params.gravity = Gravity.BOTTOM;
        }
        window.setAttributes(params);

        // Registered on each show and removed in onDismiss, so update broadcasts reach the dialog
        // only while it is showing.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fendarex.market.update.widget");
        context.registerReceiver(updateReceiver, filter);

        // The first load after showing goes through what 0, so it passes loadOld = true and shows
        // the saved refresh time.
        handler.sendEmptyMessage(0);

        Log.d("StockDialog", "onShow");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Undoes the registration made in onShow.
        if (updateReceiver != null)
            context.unregisterReceiver(updateReceiver);

        Log.d("StockDialog", "onDismiss");
    }

    private void setupWindow() {

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.dialog_lockscreen_layout, null);

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootView);

        Window window = getWindow();

        // A system overlay window is drawn above other applications' windows.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

        // ColorDrawable(0) is fully transparent, so only the inflated layout is visible, not the
        // default dialog frame.
        Drawable d = new ColorDrawable(0);
        window.setBackgroundDrawable(d);

        WindowManager.LayoutParams params = window.getAttributes();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();


        // The window takes 70% of the screen width and 40% of its height, truncated to int; e.g.
        // 1080 x 1920 pixels gives 756 x 768.
        int dialogWidth = (int)(dm.widthPixels * 0.7);
        int dialogHeight = (int)(dm.heightPixels * 0.4);
        params.width = dialogWidth;
        params.height = dialogHeight;

        int position = AppSettings.getInstance().getLockGravity();
        if (position == 0) {
            params.gravity = Gravity.TOP;
        } else if (position == 1) {
            params.gravity = Gravity.CENTER;
        } else {
            params.gravity = Gravity.BOTTOM;
        }

        window.setAttributes(params);

        // With both off, neither the back key nor a touch outside closes the dialog, so it has to
        // be closed from code.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // These listeners register and unregister the receiver, so without them no data would ever
        // load.
        setOnShowListener(StockDialog.this);
        setOnDismissListener(StockDialog.this);
    }

    private void loadStocks(boolean loadOld) {
        // Each array entry is a comma-separated list of codes; the settings index picks one entry
        // and must be within the array's bounds.
        String[] qcodes = context.getResources().getStringArray(R.array.pref_quota_list_values);

        int pos = AppSettings.getInstance().getQuotaIndex();
        String qcodeStr = qcodes[pos];
        String[] qcodeArray = qcodeStr.split(",");

        try {
            stocks = new ArrayList<StockData>();
            // Each code is looked up by cid and codes with no row are skipped, so stocks can be
            // shorter than the entry; e.g. four codes with one unknown give three rows and hide
            // the second index row.
            for (int i = 0, length = qcodeArray.length; i < length; i++) {
                StockData stockData = dbManager.findFirst(Selector.from(StockData.class).where("cid", "=", qcodeArray[i]));
                if (stockData != null)
                    stocks.add(stockData);
            }

            // Current time, in the default locale and time zone.
            Date today = new Date();
            flashTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today);

            // When loadOld is true the last saved time replaces the current one, falling back to
            // now when none is saved; either way the chosen time is saved back, so the next show
            // repeats it.
            if (loadOld)
                flashTime = PrefsHelper.getString(context, "old_flash_time", flashTime);

            PrefsHelper.putString(context, "old_flash_time", flashTime);


            if (AppSettings.getInstance().showsLockCoins()) {
                btcData = dbManager.findFirst(Selector.from(StockData.class).where("type", "=", 1));
                ltcData = dbManager.findFirst(Selector.from(StockData.class).where("type", "=", 2));
            }
            if (AppSettings.getInstance().showsLockGold()) {
                goldData = dbManager.findFirst(Selector.from(StockData.class).where("type", "=", 4));
            }
            if (AppSettings.getInstance().showsLockUsdCny()) {
                usdCnyData = dbManager.findFirst(Selector.from(StockData.class).where("type", "=", 3));
            }


        } catch (DbException e) {
            // On a database error stocks keeps the rows found before it, and refreshViews still
            // runs below.
            e.printStackTrace();
        }

        refreshViews();

    }

    /**
     * The first row comes from stocks 0 and 1, and the second row from 2 and 3 when all four were
     * found. Each name shows only its first character.
     */
    private void bindIndexRows() {

        // row1
        rootView.findViewById(R.id.stock_index_row1).setVisibility(View.VISIBLE);

        ((TextView)(rootView.findViewById(R.id.sh_name_txt))).setText(stocks.get(0).getName().substring(0, 1));
        ((TextView)(rootView.findViewById(R.id.sh_price_txt))).setText(stocks.get(0).getCurrentPrice());
        ((TextView)(rootView.findViewById(R.id.sh_gains_txt))).setText(stocks.get(0).getGains());

        // A gains text starting with "-" selects downColor and anything else upColor; e.g.
        // "-0.52%" is down and "0.00%" is up.
        int color;

        color = upColor;
        if (stocks.get(0).getGains().startsWith("-"))
            color = downColor;

        ((TextView)(rootView.findViewById(R.id.sh_price_txt))).setTextColor(color);
        ((TextView)(rootView.findViewById(R.id.sh_gains_txt))).setTextColor(color);

        ((TextView)(rootView.findViewById(R.id.zxb_name_txt))).setText(stocks.get(1).getName().substring(0, 1));
        ((TextView)(rootView.findViewById(R.id.zxb_price_txt))).setText(stocks.get(1).getCurrentPrice());
        ((TextView)(rootView.findViewById(R.id.zxb_gains_txt))).setText(stocks.get(1).getGains());

        color = upColor;
        if (stocks.get(1).getGains().startsWith("-"))
            color = downColor;

        ((TextView)(rootView.findViewById(R.id.zxb_price_txt))).setTextColor(color);
        ((TextView)(rootView.findViewById(R.id.zxb_gains_txt))).setTextColor(color);

        // row2

        if (stocks.size() > 3) {

            // Needs codes 2 and 3 both found; with exactly three rows the third is not shown.
            rootView.findViewById(R.id.stock_index_row2).setVisibility(View.VISIBLE);

            ((TextView)(rootView.findViewById(R.id.sz_name_txt))).setText(stocks.get(2).getName().substring(0, 1));
            ((TextView)(rootView.findViewById(R.id.sz_price_txt))).setText(stocks.get(2).getCurrentPrice());
            ((TextView)(rootView.findViewById(R.id.sz_gains_txt))).setText(stocks.get(2).getGains());

            color = upColor;
            if (stocks.get(2).getGains().startsWith("-"))
                color = downColor;

            ((TextView)(rootView.findViewById(R.id.sz_price_txt))).setTextColor(color);
            ((TextView)(rootView.findViewById(R.id.sz_gains_txt))).setTextColor(color);

            ((TextView)(rootView.findViewById(R.id.cyb_name_txt))).setText(stocks.get(3).getName().substring(0, 1));
            ((TextView)(rootView.findViewById(R.id.cyb_price_txt))).setText(stocks.get(3).getCurrentPrice());
            ((TextView)(rootView.findViewById(R.id.cyb_gains_txt))).setText(stocks.get(3).getGains());

            color = upColor;
            if (stocks.get(3).getGains().startsWith("-"))
                color = downColor;

            ((TextView)(rootView.findViewById(R.id.cyb_price_txt))).setTextColor(color);
            ((TextView)(rootView.findViewById(R.id.cyb_gains_txt))).setTextColor(color);

        } else {

            rootView.findViewById(R.id.stock_index_row2).setVisibility(View.GONE);
        }

    }

    /**
     * Index rows are filled only when the index setting is on and at least two indices were found;
     * otherwise the top line and both rows are hidden. A new list adapter is set each time, so the
     * custom list is queried again.
     */
    private void refreshViews() {

        // stocks is never null here because loadStocks assigns it before any query.
        boolean showIndex = AppSettings.getInstance().isLockQuotaEnabled();

        if (showIndex && stocks.size() > 1) {

            rootView.findViewById(R.id.custom_topline).setVisibility(View.VISIBLE);
            bindIndexRows();

        } else {

            rootView.findViewById(R.id.custom_topline).setVisibility(View.GONE);

            rootView.findViewById(R.id.stock_index_row1).setVisibility(View.GONE);
            rootView.findViewById(R.id.stock_index_row2).setVisibility(View.GONE);

        }

        ((TextView)(rootView.findViewById(R.id.time_txt))).setText(flashTime);

        ((ListView)(rootView.findViewById(R.id.custom_stock_list))).setAdapter(new StockListAdapter(context));

    }

}
