/*
 * Redraws every placed market widget from quotes already stored in the local database. onUpdate
 * only starts MarketService; drawing begins when onReceive gets the
 * com.fendarex.market.update.widget action and posts a message to updateHandler. The handler fills
 * the instance fields (index list, coin, gold and USD rows, update time, colors, layout mode) from
 * the database and settings, then calls updateAllWidgets, which runs updateWidget once per widget
 * id. updateWidget reads only those fields, so it must follow a handler run.
 * onAppWidgetOptionsChanged and onDisabled keep stored widget heights for analytics events, and
 * onDisabled also stops the service.
 */
package com.fendarex.market;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fendarex.market.activity.MainActivity;
import com.fendarex.market.activity.StockDetailActivity;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.PrefsHelper;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MarketWidgetProvider extends AppWidgetProvider {

    /**
     * Filled by the handler in the order of the configured codes, skipping codes with no database
     * row, so positions shift when one is missing. Example: codes a,b,c,d with b missing give
     * [a,c,d].
     */
    private List<StockData> stockList;
    private DbUtils dbUtils;
    private Context context;
    /**
     * ARGB colors: upColor is used unless the gains text starts with "-", in which case downColor
     * is used.
     */
    private int upColor = 0xFFFF4444, downColor = 0xFF669900;
    /**
     * A backgroundColor of 0 picks the black drawable and any other value picks the white one.
     * backgroundAlpha goes straight to setAlpha. A layoutMode of 0 picks the small home layout and
     * any other value picks the big one.
     */
    private int backgroundColor, backgroundAlpha, layoutMode;
    /**
     * Time at which the handler ran, shown on the widget; it is not the time the quotes were
     * fetched.
     */
    private String updateTime;
    private boolean showCustomList = true;
    /**
     * A null value in any of these four fields hides that section of the widget.
     */
    private StockData goldData = null;
    private StockData usdCnyData = null;
    private StockData btcData = null;
    private StockData ltcData = null;

    /**
     * Draws nothing itself; it starts MarketService with sysdata=true. Widgets are redrawn only
     * when the update action arrives in onReceive.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent updateService = new Intent(context, MarketService.class);
        updateService.putExtra("sysdata", true);
        context.startService(updateService);
    }

    /**
     * The context is saved before the message is sent because the handler reads this field.
     * super.onReceive still dispatches the standard widget actions to onUpdate, onDisabled and the
     * other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        this.context = context;
        if (intent.getAction().equals("com.fendarex.market.update.widget")) {
            // The redraw is deferred through the handler; the message's what value is never read.
            updateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Looks up every widget id bound to this provider and redraws each one separately. An
     * exception in one widget is only printed, so the remaining widgets are still updated.
     */
    private void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, MarketWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private RemoteViews getHomeRemoteView(Context context) {
        if (layoutMode == 0) {
            return new RemoteViews(context.getPackageName(), R.layout.main_widget_layout);
        } else {
            return new RemoteViews(context.getPackageName(), R.layout.main_widget_big_layout);
        }
    }

    /**
     * Builds a fresh RemoteViews from a layout and pushes it whole with updateAppWidget at the end
     * of either branch. Because nothing from the previous views is kept, every visibility and text
     * must be set again on each call. If stockList is still null, the exception is caught in
     * updateAllWidgets.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
            throws Exception {
        RemoteViews remoteViews;
        // Widgets on the lock screen always use the lockscreen layout, whatever layoutMode says.
        if (getWidgetCategory(appWidgetManager, appWidgetId) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.lockscreen_widget_layout);
        } else {
            remoteViews = getHomeRemoteView(context);
        }
        if (backgroundColor == 0) {
            remoteViews.setInt(R.id.background_view, "setImageResource", R.drawable.arc_background_black);
        } else {
            remoteViews.setInt(R.id.background_view, "setImageResource", R.drawable.arc_background_white);
        }
        remoteViews.setInt(R.id.background_view, "setAlpha", backgroundAlpha);

        // The first row needs at least two entries; with fewer, both index rows are left out and
        // the rest of the widget is still drawn. Names need at least two characters, otherwise the
        // exception is caught in updateAllWidgets and this widget is not redrawn.
        if (stockList.size() > 1) {
            remoteViews.setTextViewText(R.id.sh_name_txt, stockList.get(0).getName().substring(0, 2));
            remoteViews.setTextViewText(R.id.sh_price_txt, stockList.get(0).getCurrentPrice());
            remoteViews.setTextViewText(R.id.sh_gains_txt, stockList.get(0).getGains());
            // Gains text starting with "-" turns price and gains downColor; anything else turns
            // them upColor. Example: "-1.20%" gives downColor, while "0.00" and "+0.50%" give
            // upColor.
            int color = upColor;
            if (stockList.get(0).getGains().startsWith("-")) {
                color = downColor;
            }
            remoteViews.setTextColor(R.id.sh_price_txt, color);
            remoteViews.setTextColor(R.id.sh_gains_txt, color);
            // Base intent for the index cells: quota=true plus the entry's cid as qcode.
            Intent stockDetailIntent = new Intent(context, StockDetailActivity.class);
            stockDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            stockDetailIntent.putExtra("quota", true);
            stockDetailIntent.putExtra("qcode", stockList.get(0).getCid());
            // Each cell has a request code of its own (0 to 3, the list template 4), so the cells get
            // separate PendingIntents. With FLAG_UPDATE_CURRENT, a shared code would make them share
            // the last qcode.
            remoteViews.setOnClickPendingIntent(R.id.sh_layout, PendingIntent.getActivity(context,
                    0, stockDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            remoteViews.setTextViewText(R.id.zxb_name_txt, stockList.get(1).getName().substring(0, 2));
            remoteViews.setTextViewText(R.id.zxb_price_txt, stockList.get(1).getCurrentPrice());
            remoteViews.setTextViewText(R.id.zxb_gains_txt, stockList.get(1).getGains());
            color = upColor;
            if (stockList.get(1).getGains().startsWith("-")) {
                color = downColor;
            }
            remoteViews.setTextColor(R.id.zxb_price_txt, color);
            remoteViews.setTextColor(R.id.zxb_gains_txt, color);
            // Each cell takes a copy of the intent. Its flags and quota=true carry over and only qcode
            // is replaced for this cell.
            remoteViews.setOnClickPendingIntent(R.id.zxb_layout, PendingIntent.getActivity(context,
                    1, new Intent(stockDetailIntent).putExtra("qcode", stockList.get(1).getCid()),
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // The second row reads entries 2 and 3 together, so it is shown only when all four codes
            // were found. With fewer, the row is hidden.
            if (stockList.size() > 3) {
                // Shown explicitly because each redraw starts from the layout file, not from the
                // last views pushed.
                remoteViews.setViewVisibility(R.id.stock_index_row2, AdapterView.VISIBLE);

                remoteViews.setTextViewText(R.id.sz_name_txt, stockList.get(2).getName().substring(0,2));
                remoteViews.setTextViewText(R.id.sz_price_txt, stockList.get(2).getCurrentPrice());
                remoteViews.setTextViewText(R.id.sz_gains_txt, stockList.get(2).getGains());
                color = upColor;
                if (stockList.get(2).getGains().startsWith("-")) {
                    color = downColor;
                }
                remoteViews.setTextColor(R.id.sz_price_txt, color);
                remoteViews.setTextColor(R.id.sz_gains_txt, color);
                remoteViews.setOnClickPendingIntent(R.id.sz_layout, PendingIntent.getActivity(context,
                        2, new Intent(stockDetailIntent).putExtra("qcode", stockList.get(2).getCid()),
                        PendingIntent.FLAG_UPDATE_CURRENT));

                remoteViews.setTextViewText(R.id.cyb_name_txt, stockList.get(3).getName().substring(0,2));
                remoteViews.setTextViewText(R.id.cyb_price_txt, stockList.get(3).getCurrentPrice());
                remoteViews.setTextViewText(R.id.cyb_gains_txt, stockList.get(3).getGains());
                color = upColor;
                if (stockList.get(3).getGains().startsWith("-")) {
                    color = downColor;
                }
                remoteViews.setTextColor(R.id.cyb_price_txt, color);
                remoteViews.setTextColor(R.id.cyb_gains_txt, color);
                remoteViews.setOnClickPendingIntent(R.id.cyb_layout, PendingIntent.getActivity(context,
                        3, new Intent(stockDetailIntent).putExtra("qcode", stockList.get(3).getCid()),
                        PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                remoteViews.setViewVisibility(R.id.stock_index_row2, AdapterView.GONE);
            }
        } else {
            remoteViews.setViewVisibility(R.id.stock_index_row2, AdapterView.GONE);
        }

        // Both coin rows must be found to show the section; if either is null, the whole coin
        // block is hidden.
        if (btcData != null && ltcData != null) {
            remoteViews.setViewVisibility(R.id.layout_btc, AdapterView.VISIBLE);
            remoteViews.setTextViewText(R.id.btc_price_txt, btcData.getCurrentPrice());
            remoteViews.setTextViewText(R.id.btc_highest_txt, btcData.getHighestPrice());
            remoteViews.setTextViewText(R.id.btc_lowest_txt, btcData.getLowestPrice());
            remoteViews.setTextViewText(R.id.ltc_price_txt, ltcData.getCurrentPrice());
            remoteViews.setTextViewText(R.id.ltc_highest_txt, ltcData.getHighestPrice());
            remoteViews.setTextViewText(R.id.ltc_lowest_txt, ltcData.getLowestPrice());
        } else {
            remoteViews.setViewVisibility(R.id.layout_btc, AdapterView.GONE);
        }
        // The top line and the block are hidden or shown together, so no empty divider is left.
        if (goldData == null) {
            remoteViews.setViewVisibility(R.id.hfgc_topline, TextView.GONE);
            remoteViews.setViewVisibility(R.id.layout_hfgc, AdapterView.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.hfgc_topline, TextView.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_hfgc, AdapterView.VISIBLE);

            // The name is a fixed label rather than the name stored with the quote.
            remoteViews.setTextViewText(R.id.hfgc_name, "现货金");
            remoteViews.setTextViewText(R.id.hfgc_price, goldData.getCurrentPrice());
            remoteViews.setTextViewText(R.id.hfgc_gains, goldData.getGains());
            remoteViews.setTextViewText(R.id.hfgc_price_h, goldData.getHighestPrice());
            remoteViews.setTextViewText(R.id.hfgc_price_l, goldData.getLowestPrice());
        }
        if (usdCnyData == null) {
            remoteViews.setViewVisibility(R.id.usdcny_topline, TextView.GONE);
            remoteViews.setViewVisibility(R.id.layout_usdcny, AdapterView.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.usdcny_topline, TextView.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_usdcny, AdapterView.VISIBLE);

            remoteViews.setTextViewText(R.id.usdcny_name, "人民币");
            remoteViews.setTextViewText(R.id.usdcny_price, usdCnyData.getCurrentPrice());
            remoteViews.setTextViewText(R.id.usdcny_gains, usdCnyData.getGains());
            remoteViews.setTextViewText(R.id.usdcny_price_h, usdCnyData.getHighestPrice());
            remoteViews.setTextViewText(R.id.usdcny_price_l, usdCnyData.getLowestPrice());
        }

        // The fixed prefix is followed by the handler's run time in yyyy-MM-dd HH:mm:ss form.
        remoteViews.setTextViewText(R.id.time_txt, "更新于" + updateTime);

        // The refresh button restarts MarketService with sysdata and refrech both true.
        Intent startServcie = new Intent(context, MarketService.class);
        startServcie.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startServcie.putExtra("sysdata", true);
        startServcie.putExtra("refrech", true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one refresh intent, shared by every placed
        // widget, so a later redraw does not cancel the one an earlier widget holds.
        remoteViews.setOnClickPendingIntent(R.id.update_btn, PendingIntent.getService(context, 0, startServcie,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // With flags 0, an existing matching PendingIntent is returned unchanged, so its extras
        // are not rewritten. It does not clash with the index cell's request code 0 because the
        // target component differs.
        Intent startSettingActivity = new Intent();
        startSettingActivity.setClass(context, MainActivity.class);
        startSettingActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startSettingActivity.putExtra("from_widget", true);
        remoteViews
                .setOnClickPendingIntent(R.id.setting_btn, PendingIntent.getActivity(context, 0,
                        startSettingActivity, 0));

        // The list content comes from CustomSetService through setRemoteAdapter. Request code 4
        // keeps the template apart from the four index cells, and any fill-in intent a list item
        // sets is merged into this template when tapped.
        if (showCustomList) {
            remoteViews.setViewVisibility(R.id.custom_topline, TextView.VISIBLE);
            remoteViews.setViewVisibility(R.id.custom_stock_list, AdapterView.VISIBLE);
            Intent customIntent = new Intent(context, CustomSetService.class);
            remoteViews.setRemoteAdapter(R.id.custom_stock_list, customIntent);
            Intent customStockIntent = new Intent(context, StockDetailActivity.class);
            customStockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            remoteViews.setPendingIntentTemplate(R.id.custom_stock_list,
                    PendingIntent.getActivity(context, 4, customStockIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // The views carrying the adapter are pushed first, then the list is told to reload its
            // data.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.custom_stock_list);
        } else {
            remoteViews.setViewVisibility(R.id.custom_topline, TextView.GONE);
            remoteViews.setViewVisibility(R.id.custom_stock_list, AdapterView.GONE);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Runs on the thread whose looper created the handler. It gathers data, then appearance
     * settings, then redraws, so every field updateWidget reads is set before updateAllWidgets
     * runs.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dbUtils = MarketApp.getDb();
            // The quota index from AppSettings selects one entry of the string array. That entry
            // is a comma-separated code list, and each code is looked up by cid. Example:
            // "a,b,c,d" gives four lookups.
            String[] defaultCodes = context.getResources().getStringArray(R.array.pref_quota_list_values);
            String dCode = defaultCodes[AppSettings.getInstance().getQuotaIndex()];
            String[] defIdx = dCode.split(",");
            try {
                // A new list is made on every run, before the lookups, so stockList is never null
                // after this point even if a lookup throws.
                stockList = new ArrayList<StockData>();
                for (String s : defIdx) {
                    StockData data = dbUtils.findFirst(Selector.from(StockData.class).where("cid", "=", s));
                    if (data != null) {
                        stockList.add(data);
                    }
                }
                // The same timestamp is shown on the widget and saved under old_flash_time.
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                updateTime = sdf.format(date);
                PrefsHelper.putString(context, "old_flash_time", updateTime);

                // Each section is read only when its setting is on. findFirst on the type column
                // returns the first matching row or null: 1 for btc, 2 for ltc, 4 for gold and 3
                // for USD.
                if (AppSettings.getInstance().isShowCoins()) {
                    btcData = dbUtils.findFirst(Selector.from(StockData.class).where("type", "=", 1));
                    ltcData = dbUtils.findFirst(Selector.from(StockData.class).where("type", "=", 2));
                }
                if (AppSettings.getInstance().isShowGold()) {
                    goldData = dbUtils.findFirst(Selector.from(StockData.class).where("type", "=", 4));
                }
                if (AppSettings.getInstance().isShowUsdCny()) {
                    usdCnyData = dbUtils.findFirst(Selector.from(StockData.class).where("type", "=", 3));
                }
            } catch (DbException e) {
                // Only printed; the settings below are still read and widgets redrawn with
                // whatever rows were loaded before the failure.
                e.printStackTrace();
            }
            showCustomList = AppSettings.getInstance().isShowCustomList();
            backgroundColor = PrefsHelper.getInt(context, "widget_bgcolor", 0);
            // Defaults are background 0 (black) and alpha 0x80, which is 128 of 255.
            backgroundAlpha = PrefsHelper.getInt(context, "widget_alpha", 0x80);
            layoutMode = AppSettings.getInstance().getWidgetLayout();
            updateAllWidgets(context);
        }
    };

    /**
     * Stores the widget's maximum height and sends analytics events based on the stored value.
     * Example on the home screen: stored 0 gives an add event, stored 110 with new 220 gives a
     * size change event, and equal heights give no event. The new height is stored every time.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A missing height option reads as 0.
        int newHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);

        if (getWidgetCategory(appWidgetManager, appWidgetId) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
            // On the lock screen the height is stored and the event sent only while the stored
            // value is still 0, so later resizes there are not recorded.
            if (PrefsHelper.getInt(context, "lockscreen_widget_h", 0) == 0) {
                PrefsHelper.putInt(context, "lockscreen_widget_h", newHeight);
                AnalyticsHelper.onEvent(context, "mk_add_to_lockscreen");
                Log.d("MarketWidgetProvider", "Add widget to Lock screen");
            }
        } else {
            int oldHeight = PrefsHelper.getInt(context, "homescreen_widget_h", 0);
            if (oldHeight == 0) {
                AnalyticsHelper.onEvent(context, "mk_add_to_homescreen");
                Log.d("MarketWidgetProvider", "Add widget to home screen");
            } else if (oldHeight != newHeight) {
                AnalyticsHelper.onEvent(context, "mk_widget_size_change");
                Log.d("MarketWidgetProvider", "widget size changed");
            }
            PrefsHelper.putInt(context, "homescreen_widget_h", newHeight);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        PrefsHelper.putInt(context, "lockscreen_widget_h", 0);
        PrefsHelper.putInt(context, "homescreen_widget_h", 0);
        Intent stopService = new Intent(context, MarketService.class);
        context.stopService(stopService);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int getWidgetCategory(AppWidgetManager appWidgetManager, int appWidgetId) {
        int value = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        if (options != null) {
            value = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                    AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
        }
        return value;
    }
}
