/*
 * Keeps market quotes fresh in the background and turns them into price alerts, a lock-screen
 * quote dialog and an ongoing notification. A broadcast receiver registered in onCreate turns
 * screen, connectivity and app-defined actions into refreshes, timer changes, notification changes
 * and dialog display. Each refresh, guarded by an atomic flag, fires up to four network requests.
 * Their listeners store results through the shared database helper and count down one shared
 * response counter; at zero a widget broadcast goes out and the notification is redrawn on the
 * main-thread handler. Alert checks compare alarm-flagged custom stocks against stored alert rows,
 * which reloadConfig must load first.
 */
package com.fendarex.market;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fendarex.market.activity.MainActivity;
import com.fendarex.market.activity.StockDetailActivity;
import com.fendarex.market.util.AlarmHelper;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.entity.AlertEntity;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.entity.SynUnit;
import com.fendarex.market.net.JsonDataListener;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.net.StringDataListener;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MarketService extends Service {
    private static final String TAG = "MarketService";

    /**
     * The receiver filter built in onCreate lists the data, start, stop, config and notification
     * actions, so another component drives this service by broadcasting them; the widget action is
     * only sent, once a refresh round completes.
     */
    public static final String WIDGET_UPDATE_ACTION = "com.fendarex.market.update.widget";
    public static final String UPDATE_DATA_ACTION = "com.fendarex.market.UPDATE_DATA";
    public static final String START_SERVICE_ACTION = "com.fendarex.market.START_SERVICE";
    public static final String STOP_SERVICE_ACTION = "com.fendarex.market.STOP_SERVICE";
    public static final String REFRESH_DATA_ACTION = "com.fendarex.market.reflash_data";
    public static final String UPDATE_CONFIG_ACTION = "com.fendarex.market.update.config";
    public static final String SHOW_NOTIFICATION_ACTION = "com.fendarex.market.show_notf";
    public static final String HIDE_NOTIFICATION_ACTION = "com.fendarex.market.hide_notf";
    /**
     * One id serves startForeground, the later notify calls that redraw the quote rows, and the
     * request code of the tap intent, so all three address the same ongoing notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 8763;
    /**
     * Message codes for the handler below; both carry a List of StockData in msg.obj.
     */
    private static final int MSG_UPDATE_NOTIFICATION = 0;
    private static final int MSG_CHECK_ALERTS = 1;
    /**
     * An alert must stay latched at least 30000 ms before it can clear; e.g. an alert at t=0 with
     * the price back inside its limit at t=20 s stays latched, and at t=31 s it clears.
     */
    public static final long ALERT_COOLDOWN_MS = 30000L;

    // 数据刷新线程池
    ScheduledExecutorService scheduler = null;

    /**
     * Set while a RefreshTask dispatches requests, so triggers that overlap (screen on, timer,
     * connectivity) skip instead of running fetchQuotes twice at once; it covers only the sending
     * of requests, not the arrival of responses.
     */
    private final AtomicBoolean isSyncing = new AtomicBoolean(false);
    /** 网络请求工具 **/
    private NetComTools nettools;
    /** 自选股 */
    private String mStockCodes = "";
    /** 是否开市 */
    private boolean mMarketOpen = true;
    /** 上次取数时是否开市 */
    private boolean mOpenAtLastFetch = true;
    /**
     * True until a full round of responses has been counted; reloadConfig sets it again, so
     * outside trading hours one stock request still goes out after each config reload.
     */
    private boolean mNeedUpdate = true;
    /** 屏幕开闭状态 */
    private boolean mScreenOn = true;
    /** 大盘指数个数 */
    private int mQuoteCount = 4;
    /** 自选股个数 */
    private int mStockCount = 0;
    /**
     * Custom stocks whose alarm field is 1, rebuilt by reloadConfig; a non-empty list also keeps
     * refreshes running while the screen is off.
     */
    private List<CustomStock> mAlertStocks = new ArrayList<CustomStock>();
    /**
     * All stored alert rows; null until reloadConfig finds custom stocks, and checkAlerts returns
     * early while it is null or empty.
     */
    private List<AlertEntity> mAlertEntities = null;
    /**
     * These three flags mirror whether a SynUnit row of type 3, 4 and 1 exists, and decide which
     * forex and ticker requests fetchQuotes sends.
     */
    private boolean mUsdCnyEnabled = true;
    private boolean mGoldEnabled = true;
    private boolean mOkcoinEnabled = true;

    /**
     * Colours for rising and falling quotes in the notification, chosen by whether the gains text
     * starts with a minus sign.
     */
    private int mUpColor;
    private int mDownColor;

    /**
     * Quotes after the index entries of the last full stock response, i.e. the custom stocks; its
     * first four feed the notification.
     */
    private List<StockData> mOtherStocks;

    /**
     * Created on the first screen or start event that needs it and reused afterwards.
     */
    private StockDialog keyguardDialog;
    /**
     * Used only to test that the keyguard restricts input before the dialog is shown.
     */
    KeyguardManager keyguardManager;

    /** 数据更新间隔*/
    private int mDataSyncInterval = 10;

    /**
     * Both are null whenever the ongoing notification is hidden; updateNotification tests the view
     * for null and skips the redraw then.
     */
    private RemoteViews mNotifView = null;
    Notification mNotifation = null;
    WindowManager mWindowManager = null;

    /**
     * Shared database helper from MarketApp, used by the config load, every listener and the alert
     * saves.
     */
    private DbUtils dbUtils;
    // 金融类
    private String mQuotaCodes;

    /**
     * Responses still outstanding in the current refresh: fetchQuotes sets 4 (stock list, forex,
     * two tickers), deducts skipped requests at once, and each listener deducts one on success or
     * error.
     */
    private int mResponsesToWaitFor; //异步网络等待返回结果数。

    /** 屏幕亮灭及数据更新广播 */
    private BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A config change rereads settings and refreshes at once, so new codes appear without
            // waiting for the timer; run() is called directly, so dispatch happens on the thread
            // delivering the broadcast.
            if (UPDATE_CONFIG_ACTION.equals(intent.getAction())) {
                try {
                    reloadConfig();
                } catch (DbException e) {
                    e.printStackTrace();
                }
                new RefreshTask().run();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Log.d(TAG, "ACTION_USER_PRESENT");
                // Unlocking removes the quote dialog, so it is not left over the unlocked screen.
                if (keyguardDialog != null && keyguardDialog.isShowing()) {
                    keyguardDialog.dismiss();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log.d(TAG, "ACTION_SCREEN_ON");
                // mScreenOn also gates RefreshTask: with the screen off, requests go out only
                // while some alert stock exists.
                mScreenOn = true;
                if (AppSettings.getInstance().isSyncEnabled())
                    new RefreshTask().run();
                // The dialog shows when lock mode is on and either the trading-hours option is off
                // or the market is open now, and only while the keyguard restricts input; e.g.
                // with the hours option on at 12:10 on a weekday, mMarketOpen is false and nothing
                // shows.
                if (AppSettings.getInstance().isLockEnabled()) {
                    //判断当前是否开市
                    mMarketOpen = isMarketOpen();
                    if (AppSettings.getInstance().isLockTimeEnabled()) {
                        if (mMarketOpen) {
                            if (keyguardDialog == null) {
                                keyguardDialog = new StockDialog(getApplicationContext());
                            }
                            if (!keyguardDialog.isShowing() && keyguardManager.inKeyguardRestrictedInputMode()) {
                                keyguardDialog.show();
                            }
                        }
                    } else {
                        if (keyguardDialog == null) {
                            keyguardDialog = new StockDialog(getApplicationContext());
                        }
                        if (!keyguardDialog.isShowing() && keyguardManager.inKeyguardRestrictedInputMode()) {
                            keyguardDialog.show();
                        }
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d(TAG, "ACTION_SCREEN_OFF");
                mScreenOn = false;
                // The screen-on dialog rule is repeated here; it takes effect only if the keyguard
                // already restricts input at this moment.
                if (AppSettings.getInstance().isLockEnabled()) {
                    mMarketOpen = isMarketOpen();
                    if (AppSettings.getInstance().isLockTimeEnabled()) {
                        if (mMarketOpen) {
                            if (keyguardDialog == null) {
                                keyguardDialog = new StockDialog(getApplicationContext());
                            }
                            if (!keyguardDialog.isShowing() && keyguardManager.inKeyguardRestrictedInputMode()) {
                                keyguardDialog.show();
                            }
                        }
                    } else {
                        if (keyguardDialog == null) {
                            keyguardDialog = new StockDialog(getApplicationContext());
                        }
                        if (!keyguardDialog.isShowing() && keyguardManager.inKeyguardRestrictedInputMode()) {
                            keyguardDialog.show();
                        }
                    }
                }
            } else if (UPDATE_DATA_ACTION.equals(intent.getAction())) {
                // 定时触发广播，更新数据
                new RefreshTask().run();
            } else if (START_SERVICE_ACTION.equals(intent.getAction())) {
                // The alarm is cancelled first even on newer versions, then the timer restarts
                // with the current sync frequency: below Lollipop refreshes come from repeating
                // UPDATE_DATA broadcasts, on later versions from the executor.
                AlarmHelper.cancelAlarm(MarketService.this.getApplicationContext(), UPDATE_DATA_ACTION);
                mDataSyncInterval = AppSettings.getInstance().getSyncFrequency();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    AlarmHelper.startAlarm(MarketService.this.getApplicationContext(), mDataSyncInterval, UPDATE_DATA_ACTION);
                } else {
                    scheduleRefresh(new RefreshTask(), mDataSyncInterval);
                }
            } else if (STOP_SERVICE_ACTION.equals(intent.getAction())) {
                // Only the timer for the running version is stopped; the service and receiver stay
                // alive, so screen and connectivity events still refresh while sync is enabled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    AlarmHelper.cancelAlarm(MarketService.this.getApplicationContext(), UPDATE_DATA_ACTION);
                } else {
                    stopScheduler();
                }
            } else if (SHOW_NOTIFICATION_ACTION.equals(intent.getAction())) {
                // Showing builds a fresh view with the layout's default rows, so an immediate
                // refresh fills it when the responses arrive.
                showForegroundNotification();
                new RefreshTask().run();
            } else if (HIDE_NOTIFICATION_ACTION.equals(intent.getAction())) {
                // Nulling the fields makes later updateNotification calls do nothing until SHOW
                // runs again.
                stopForeground(true);
                mNotifation = null;
                mNotifView = null;
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Connectivity changes refresh only when Wi-Fi is connected and sync is enabled.
                if (NetComTools.isWifiConnected(getApplicationContext())) {
                    if (AppSettings.getInstance().isSyncEnabled()) {
                        new RefreshTask().run();
                    }
                }
            }
        }
    };
    /**
     * Replaces any running executor so at most one refresh timer exists; the first run starts with
     * no delay and later ones every period seconds. A period of 0 or less makes
     * scheduleAtFixedRate throw IllegalArgumentException, and an exception escaping a run would
     * cancel later runs, which RefreshTask avoids by catching its own.
     */
    private void scheduleRefresh(Runnable command, int period) {
        stopScheduler();
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(command, 0, period, TimeUnit.SECONDS);
    }

    private void stopScheduler() {
        if (scheduler != null) {
            // shutdownNow interrupts a run in progress and the pool is dropped, so only
            // scheduleRefresh can start refreshes again.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * The service is only started; binding to it throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Rebuilds request settings from SynUnit rows: types 3 and 4 switch USD/CNY and gold, type 1
     * the tickers, type 5 rows give the index codes and a type 0 row enables custom stocks. It
     * locks the service like checkAlerts, so alert lists are not rebuilt while a check walks them.
     */
    private synchronized void reloadConfig() throws DbException {
        // 读取数据刷新间隔
        mDataSyncInterval = AppSettings.getInstance().getSyncFrequency();

        // 读取同步项设置
        SynUnit usdCnySetting = dbUtils.findFirst(Selector.
                from(SynUnit.class).where("type","=",3));
        if (usdCnySetting == null) {
            mUsdCnyEnabled = false;
        } else {
            mUsdCnyEnabled = true;
        }
        SynUnit goldSetting = dbUtils.findFirst(Selector.
                from(SynUnit.class).where("type", "=", 4 ));
        if (goldSetting == null) {
            mGoldEnabled = false;
        } else {
            mGoldEnabled = true;
        }

        SynUnit bitcoinSetting = dbUtils.findFirst(Selector.
                from(SynUnit.class).where("type", "=",1));
        if (bitcoinSetting == null) {
            mOkcoinEnabled = false;
        } else {
            mOkcoinEnabled = true;
        }

        List<SynUnit> quotaList = dbUtils.findAll(Selector.
                from(SynUnit.class).where("type", "=", 5));
        // The index count also tells the stock listener where index quotes end and custom quotes
        // begin in the response.
        mQuoteCount = quotaList.size();// 大盘个数

        // 逗号，隔开
        mQuotaCodes = "";
        for (SynUnit s: quotaList) {
            mQuotaCodes += s.getCode() + ",";
        }
        if (!quotaList.isEmpty())
            mQuotaCodes = mQuotaCodes.substring(0, mQuotaCodes.length() - 1);
        Log.d(TAG, "mQuotaCodes = " + mQuotaCodes);

        mNeedUpdate = true;// 是否更新 新浪接口

        // 读取自选个数
        mStockCodes = "";
        mStockCount = 0;

        SynUnit customStockSetting = dbUtils.findFirst(Selector.
                from(SynUnit.class).where("type", "=", 0));
        if (customStockSetting != null) {
            // Stocks are read in status order, and that order is kept in the request URL built
            // from mStockCodes.
            List<CustomStock> stocksList = dbUtils.findAll(Selector.from(CustomStock.class).orderBy("status"));
            if (stocksList != null && !stocksList.isEmpty()) {
                mStockCount = stocksList.size();// 自选个数
                // The alert list and the alert rows are rebuilt only in this branch, when at least
                // one custom stock was found.
                mAlertStocks.clear();
                for(int i = 0; i< mStockCount; i++) {
                    CustomStock s = stocksList.get(i);
                    mStockCodes = mStockCodes + "," + s.getQcode();
                    if(s.getAlarm() == 1) {
                        mAlertStocks.add(s);
                    }
                }
                mAlertEntities = dbUtils.findAll(AlertEntity.class);
            }
        }
    }

    @Override
    public void onCreate() {
        // Order matters below: receiver first, then config, then the timer, since the first
        // scheduled run fires with no delay and needs codes and flags in place.
        super.onCreate();

        mUpColor = getResources().getColor(android.R.color.holo_red_light);
        mDownColor = getResources().getColor(android.R.color.holo_green_dark);

        // 获取网络
        nettools = NetComTools.getInstance(this);
        dbUtils = MarketApp.getDb();

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // 注册屏幕亮灭及数据更新广播
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(UPDATE_CONFIG_ACTION);
        filter.addAction(UPDATE_DATA_ACTION);
        filter.addAction(START_SERVICE_ACTION);
        filter.addAction(STOP_SERVICE_ACTION);
        filter.addAction(HIDE_NOTIFICATION_ACTION);
        filter.addAction(SHOW_NOTIFICATION_ACTION);
        registerReceiver(mScreenOnReceiver, filter);

        try {
            reloadConfig();
        } catch (DbException e) {
            e.printStackTrace();
        }

        // Compares today's date as yyyy-MM-dd with the stored one, so the analytics event fires at
        // most once per calendar day however often the service is recreated.
        String lastRun = AppSettings.getInstance().getLastServiceRunDate();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if(!today.equals(lastRun) ) {
            AnalyticsHelper.onEvent(this, "mk_first_service_run");
            AppSettings.getInstance().setLastServiceRunDate(today);
        }

        // Seeds mScreenOn from the power manager, since the receiver only learns of later screen
        // changes.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isScreenOn()) {
            mScreenOn = true;
        } else {
            mScreenOn = false;
        }

        //更新数据
        if (AppSettings.getInstance().isSyncEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AlarmHelper.startAlarm(getApplicationContext(), mDataSyncInterval, UPDATE_DATA_ACTION);
            } else {
                scheduleRefresh(new RefreshTask(), mDataSyncInterval);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AlarmHelper.cancelAlarm(getApplicationContext(), UPDATE_DATA_ACTION);
            } else {
                stopScheduler();
            }
        }

        mMarketOpen = isMarketOpen();
        // Same lock-dialog rule as the receiver, applied once at creation, with the lock-mode
        // check nested inside the hours check.
        if (AppSettings.getInstance().isLockTimeEnabled()) {
            if (mMarketOpen) {
                if (AppSettings.getInstance().isLockEnabled()) {
                    if (keyguardDialog == null) {
                        keyguardDialog = new StockDialog(getApplicationContext());
                    }
                    if (!keyguardDialog.isShowing() && keyguardManager.inKeyguardRestrictedInputMode()) {
                        keyguardDialog.show();
                    }
                }
            }
        } else {
            if (AppSettings.getInstance().isLockEnabled()) {
                if (keyguardDialog == null) {
                    keyguardDialog = new StockDialog(getApplicationContext());
                }
                if (!keyguardDialog.isShowing() && keyguardManager.inKeyguardRestrictedInputMode()) {
                    keyguardDialog.show();
                }
            }
        }
    }

    /**
     * Incremented per alert, giving each alert its own notification id and PendingIntent request
     * code; with FLAG_UPDATE_CURRENT a shared code would rewrite the qcode extra of earlier
     * alerts.
     */
    private int mNotificationId = 0;

    /**
     * Send a notification
     *  (message : content of a notification)
     */
    private void sendAlertNotification(String qcode, String message) {
        // Builds a high-priority, auto-cancelling alert whose tap opens the stock detail screen
        // for qcode.
        Notification n = new Notification.Builder(getApplicationContext())
            .setContentTitle("自选股预警")
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher)
            .build();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.priority = Notification.PRIORITY_HIGH;
        n.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        String filePath = AppSettings.getInstance().getAlertSound();

        // The value "default" selects the system sound; any other value is taken as a file path
        // and played from that file, with the default-sound bit cleared so the file is used.
        if (filePath.equals("default")) {
            n.defaults |= Notification.DEFAULT_SOUND;
            n.sound = null;
        } else {
            n.defaults &= ~Notification.DEFAULT_SOUND;
            n.sound = Uri.fromFile(new File(filePath));
        }


        Intent intent = new Intent(getApplicationContext(), StockDetailActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        Bundle bundle = new Bundle();
        bundle.putString("qcode", qcode);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        n.contentIntent = PendingIntent.getActivity(getApplicationContext(), mNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.notify(mNotificationId++, n);
    }

    /**
     * Looked up again at each use before notify is called.
     */
    NotificationManager mNM;

    private void showForegroundNotification() {
        // Builds the ongoing notification from a custom layout whose content row opens
        // MainActivity; the quote rows keep the layout's defaults until updateNotification fills
        // them, and FLAG_NO_CLEAR keeps it from being cleared by the user.
        mNotifation = new Notification();
        mNotifation.icon = R.drawable.ic_launcher;
        mNotifView = new RemoteViews(getPackageName(), R.layout.notification_layout);

        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), FOREGROUND_NOTIFICATION_ID,
                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifView.setOnClickPendingIntent(R.id.notif_content, mainPendingIntent);
        mNotifation.contentView = mNotifView;
        mNotifation.flags = Notification.FLAG_NO_CLEAR;
        startForeground(FOREGROUND_NOTIFICATION_ID, mNotifation);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and the timer for the running version stopped, so no
        // refresh is triggered after destruction.
        if (mScreenOnReceiver != null) {
            unregisterReceiver(mScreenOnReceiver);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AlarmHelper.cancelAlarm(getApplicationContext(), UPDATE_DATA_ACTION);
        } else {
            stopScheduler();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Show the foreground notification first.
        if (AppSettings.getInstance().isNotificationEnabled()){
            showForegroundNotification();
        } else {
            mNotifView = null;
            mNotifation = null;
        }

        int res = super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
        // The intent can be null when the system restarts the service; only a true "sysdata" extra
        // triggers an immediate refresh, and "refrech" also logs the manual refresh and shows a
        // toast.
        if (intent != null && intent.getBooleanExtra("sysdata", false)) {
            new RefreshTask().run();
            if (intent.getBooleanExtra("refrech", false)) {
                AnalyticsHelper.onEvent(this,"mk_click_refresh");
                Toast.makeText(this, "正在更新中，请稍后……", Toast.LENGTH_SHORT).show();
            }
        }

        return res;
    }

    /**
     * Linear search returning the first stored alert for the code and type (0 gain, 1 drop, 2 high
     * price, 3 low price, as checkAlerts uses them), or null; callers ensure mAlertEntities is not
     * null.
     */
    private AlertEntity findAlertEntity(String qcode, int type) {
        for (AlertEntity storedEntity : mAlertEntities) {
            if (qcode.equals(storedEntity.getQcode()) && type == storedEntity.getType()) {
                return storedEntity;
            }
        }
        return null;
    }

    /**
     * Never started as its own thread: callers invoke run() directly or hand it to the executor,
     * so it runs on their thread.
     */
    private class RefreshTask extends Thread {
        @Override
        public void run() {
            // If another refresh is dispatching, this one returns at once and the trigger is
            // dropped, not queued.
            if (!isSyncing.compareAndSet(false, true)) {
                return;
            }
            try {
                // With the screen off and no alert stocks nothing is fetched, so quotes stay as
                // they were until the screen turns on.
                if (mScreenOn || mAlertStocks.size() > 0) {
                    fetchQuotes();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is cleared after the catch, so even a failed dispatch frees the next
            // refresh.
            isSyncing.set(false);
        }
    }

    /**
     * For each alert stock finds its quote by code and applies four latch rules; each rule fires
     * once when its threshold is crossed, sets alerted to 1 with a timestamp, and clears only when
     * the value is back on the other side and the cooldown has passed. All alert rows are saved at
     * the end, changed or not.
     */
    private synchronized void checkAlerts(List<StockData> stocks) {
        if (mAlertStocks.isEmpty() || mAlertEntities == null || mAlertEntities.isEmpty()) {
            return;
        }
        // For every alert stock, traverse all the retrieved stocks to find a match.
        for (int i = 0; i< mAlertStocks.size(); i++) {
            CustomStock stock = mAlertStocks.get(i);
            int j = 0;
            for (; j< stocks.size(); j++) {
                StockData stockData = stocks.get(j);
                if (!stockData.getCid().equals(stock.getQcode())) {
                    continue;
                }

                AlertEntity limitEntity = findAlertEntity(stockData.getCid(), 0);
                // The gains text is cut at the percent sign, e.g. "-2.35%" gives -2.35; text
                // without '%' makes indexOf return -1 and substring throw
                // StringIndexOutOfBoundsException.
                float gainsPercent = Float.valueOf(stockData.getGains().substring(0, stockData.getGains().indexOf('%')));
                // 涨幅
                if (null != limitEntity) {
                    // Gain rule: with limit1 = 2, a gain of 2.35 while unlatched alerts and
                    // latches; a later gain of 1.8 clears the latch only once more than
                    // ALERT_COOLDOWN_MS has passed since the alert.
                    if (limitEntity.getAlerted() == 1
                            && gainsPercent < limitEntity.getLimit1()
                            && (System.currentTimeMillis() - limitEntity.getTime()) > ALERT_COOLDOWN_MS) {
                        // After having alerted for 30 seconds or more, reset its state so that it can be alerted again.
                        limitEntity.setAlerted(0);
                    } else if (limitEntity.getAlerted() == 0
                            && gainsPercent >= limitEntity.getLimit1()) {
                        sendAlertNotification(stock.getQcode(), stockData.getName() + "涨幅已大于" + limitEntity.getLimit1() + "%");
                        limitEntity.setAlerted(1);
                        limitEntity.setTime(System.currentTimeMillis());
                    }
                }
                // 跌幅
                AlertEntity dropEntity = findAlertEntity(stockData.getCid(), 1);
                if (null != dropEntity) {
                    // Drop rule compares against the negated limit: limit1 = 3 fires at -3.0 or
                    // lower and clears above -3 after the cooldown.
                    if (dropEntity.getAlerted() == 0
                            && gainsPercent <= -dropEntity.getLimit1()) {
                        sendAlertNotification(stock.getQcode(),
                                stockData.getName() + "跌幅已大于" + dropEntity.getLimit1()
                                        + "%");
                        dropEntity.setAlerted(1);
                        dropEntity.setTime(System.currentTimeMillis());
                    } else if (dropEntity.getAlerted() == 1
                            && gainsPercent > -dropEntity.getLimit1()
                            && (System.currentTimeMillis() - dropEntity.getTime()) > ALERT_COOLDOWN_MS) {
                        // After having alerted for 30 seconds or more, reset its state so that it can be alerted again.
                        dropEntity.setAlerted(0);
                    }
                }
                // 高价
                AlertEntity highEntity = findAlertEntity(stockData.getCid(), 2);
                // The price is parsed from the quote text as a float; a non-numeric price throws
                // NumberFormatException.
                float currentPrice = Float.valueOf(stockData.getCurrentPrice());
                if (null != highEntity) {
                    // High-price rule: limit1 = 10.5 fires at a price of 10.5 or more and clears
                    // below 10.5 after the cooldown.
                    if (highEntity.getAlerted() == 0
                            && currentPrice >= highEntity.getLimit1()) {
                        sendAlertNotification(stock.getQcode(), stockData.getName()
                                + "股价已涨达" + highEntity.getLimit1() + "元");
                        highEntity.setAlerted(1);
                        highEntity.setTime(System.currentTimeMillis());
                    } else if (highEntity.getAlerted() == 1
                            && currentPrice < highEntity.getLimit1()
                            && (System.currentTimeMillis() - highEntity.getTime()) > ALERT_COOLDOWN_MS) {
                        // After having alerted for 30 seconds or more, reset its state so that it can be alerted again.
                        highEntity.setAlerted(0);
                    }
                }
                // 低价
                AlertEntity lowPriceEntity = findAlertEntity(stockData.getCid(), 3);
                if (null != lowPriceEntity) {
                    // Low-price rule: limit1 = 8 fires at a price of 8 or less and clears above 8
                    // after the cooldown.
                    if (lowPriceEntity.getAlerted() == 0
                            && currentPrice <= lowPriceEntity.getLimit1()) {
                        sendAlertNotification(stock.getQcode(), stockData.getName()
                                + "股价已跌至" + lowPriceEntity.getLimit1() + "元");
                        lowPriceEntity.setAlerted(1);
                        lowPriceEntity.setTime(System.currentTimeMillis());
                    } else if (lowPriceEntity.getAlerted() == 1
                            && currentPrice > lowPriceEntity.getLimit1()
                            && (System.currentTimeMillis() - lowPriceEntity.getTime()) > ALERT_COOLDOWN_MS) {
                        // After having alerted for 30 seconds or more, reset its state so that it can be alerted again.
                        lowPriceEntity.setAlerted(0);
                    }
                }
                // Only the first quote with a matching code is checked; a later duplicate in the
                // list is ignored.
                break;  // Found and processed the associate stock.
            }
        }
        // Save the changes
        try {
            dbUtils.saveOrUpdateAll(mAlertEntities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    // 当四个请求都完成
    private void onRequestsFinished() {
        // Called after every listener callback but acts only once the counter is at or below zero,
        // after the last outstanding response of the round. It then clears mNeedUpdate, tells
        // widgets to reload, and posts up to four custom quotes for the notification: 6 custom
        // stocks give entries 0 to 3, and 2 give just 2.
        if (mResponsesToWaitFor <= 0) {
            mNeedUpdate = false;
            // Update the widget.
            Intent widgetUpdateIntent = new Intent(WIDGET_UPDATE_ACTION);
            sendBroadcast(widgetUpdateIntent);
            // 在异步请求结束之时更新通知中信息
            if (mOtherStocks != null && !mOtherStocks.isEmpty() && AppSettings.getInstance().isNotificationEnabled()) {
                int size = mOtherStocks.size() < 4 ? mOtherStocks.size() : 4;
                List<StockData> list = mOtherStocks.subList(0, size);
                // The redraw goes through the handler, so it runs on the thread that created the
                // service, whatever thread the listener callback came on.
                Message msg = handler.obtainMessage();
                msg.what = MSG_UPDATE_NOTIFICATION;
                msg.obj = list;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Created with no Looper argument while the service is constructed, so it is bound to the main
     * thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UPDATE_NOTIFICATION:
                    List<StockData> stocks = (List<StockData>) msg.obj;
                    updateNotification(stocks);
                    break;
                case MSG_CHECK_ALERTS:
                    List<StockData> stockData = (List<StockData>) msg.obj;
                    checkAlerts(stockData);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fills a row per entry, up to four; rows past the list size are left as they were, and rows
     * 2, 3 and 4 are made visible through their own container ids. The same Notification object,
     * which holds these views, is then posted again under the foreground id.
     */
    private void updateNotification(List<StockData> stocks) {
        if (mNotifView != null && stocks != null && !stocks.isEmpty()) {
            RemoteViews views = mNotifView;
            views.setTextViewText(R.id.stock_name1, stocks.get(0).getName());
            views.setTextViewText(R.id.price_txt1, stocks.get(0).getCurrentPrice());
            views.setTextViewText(R.id.gains_txt1, stocks.get(0).getGains());
            int color = mUpColor;
            if (stocks.get(0).getGains().startsWith("-")) {
                color = mDownColor;
            }
            views.setTextColor(R.id.price_txt1, color);
            views.setTextColor(R.id.gains_txt1, color);
            if (stocks.size() > 1) {
                views.setTextViewText(R.id.stock_name2, stocks.get(1).getName());
                views.setTextViewText(R.id.price_txt2, stocks.get(1).getCurrentPrice());
                views.setTextViewText(R.id.gains_txt2, stocks.get(1).getGains());
                int color2 = mUpColor;
                if (stocks.get(1).getGains().startsWith("-")) {
                    color2 = mDownColor;
                }
                views.setTextColor(R.id.price_txt2, color2);
                views.setTextColor(R.id.gains_txt2, color2);
                views.setViewVisibility(R.id.layout_stock2, View.VISIBLE);
            }
            if (stocks.size() > 2) {
                views.setTextViewText(R.id.stock_name3, stocks.get(2).getName());
                views.setTextViewText(R.id.price_txt3, stocks.get(2).getCurrentPrice());
                views.setTextViewText(R.id.gains_txt3, stocks.get(2).getGains());
                int color3 = mUpColor;
                if (stocks.get(2).getGains().startsWith("-")) {
                    color3 = mDownColor;
                }
                views.setTextColor(R.id.price_txt3, color3);
                views.setTextColor(R.id.gains_txt3, color3);
                views.setViewVisibility(R.id.stock_index_row2, View.VISIBLE);
            }

            if (stocks.size() > 3) {
                views.setTextViewText(R.id.stock_name4, stocks.get(3).getName());
                views.setTextViewText(R.id.price_txt4, stocks.get(3).getCurrentPrice());
                views.setTextViewText(R.id.gains_txt4, stocks.get(3).getGains());
                int color4 = mUpColor;
                if (stocks.get(3).getGains().startsWith("-")) {
                    color4 = mDownColor;
                }
                views.setTextColor(R.id.price_txt4, color4);
                views.setTextColor(R.id.gains_txt4, color4);
                views.setViewVisibility(R.id.layout_stock4, View.VISIBLE);
            }
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNM.notify(FOREGROUND_NOTIFICATION_ID, mNotifation);
        }
    }

      private void fetchQuotes() throws InterruptedException {
        Log.d("MarketService", "synData");
        // Four responses are expected per round, and each branch below that sends nothing deducts
        // its share, so the counter reaches zero once every sent request has answered; e.g. with
        // gold, USD/CNY and tickers off, 4 - 1 - 2 = 1, and the stock response alone completes the
        // round.
        mResponsesToWaitFor = 4;
        // 更新数据,判断是否开市,判断是否强制刷新
        mMarketOpen = isMarketOpen();
        // When a session starts (closed at the previous fetch, open now), all alert latches are
        // reset once, so they can fire afresh in this session.
        if (mMarketOpen && !mOpenAtLastFetch) {
            resetAlertFlags();
        }
        mOpenAtLastFetch = mMarketOpen;
        // Outside trading hours, once the forced fetch has happened, the stock request is skipped
        // and one response is deducted.
        if (!mMarketOpen && !mNeedUpdate) {
            mResponsesToWaitFor--;
        } else {
            // 同步数据 要同步的数据 指数of大盘、自选股票
            String stockHqStr = "http://hq.sinajs.cn/list=" + mQuotaCodes;
            if (!TextUtils.isEmpty(mStockCodes)) {
                stockHqStr += mStockCodes;
            }
            // Index codes come first in the list, which lets the stock listener split the response
            // at mQuoteCount.
            nettools.getNetString(stockHqStr, stockListener);
        }

        // Gold and USD/CNY share one request when both are on, so this branch counts as one
        // response whichever way it goes.
        if (mUsdCnyEnabled && mGoldEnabled) {
            String goldAndParity = "http://hq.sinajs.cn/list=" + "hf_GC,USDCNY";
            nettools.getNetString(goldAndParity, forexListener);
        } else if (mGoldEnabled) {
            String goldOnly = "http://hq.sinajs.cn/list=" + "hf_GC";
            nettools.getNetString(goldOnly, forexListener);
        } else if (mUsdCnyEnabled) {
            String parityOnly = "http://hq.sinajs.cn/list=" + "USDCNY";
            nettools.getNetString(parityOnly, forexListener);
        } else {
            mResponsesToWaitFor--;
        }

        // Both ticker requests report to the same listener, which tells them apart by the url
        // field of the response.
        if (mOkcoinEnabled) {
            nettools.getNetJson("https://www.okcoin.cn/api/ticker.do", okcoinListener);
            nettools.getNetJson("https://www.okcoin.cn/api/ticker.do?symbol=ltc_cny", okcoinListener);
        } else {
            mResponsesToWaitFor -= 2;
        }
    }

    /**
     * Clears every latch and saves, called when a session opens after a closed fetch;
     * mOpenAtLastFetch starts true, so the first fetch after the service starts never resets.
     */
    private void resetAlertFlags() {
        if (mAlertEntities == null || mAlertEntities.isEmpty()) {
            return;
        }
        for (AlertEntity entity : mAlertEntities) {
            entity.setAlerted(0);
        }
        try {
            dbUtils.saveOrUpdateAll(mAlertEntities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private StringDataListener forexListener = new StringDataListener() {
        @Override
        public void OnReceive(String response) {
            // The same response is parsed with type codes 4 and 3 and each non-null result is
            // stored, so one listener handles the gold-only, pair-only and combined requests.
            StockData goldData = StockData.Parser(response, 4);
            StockData usdCnyData = StockData.Parser(response, 3);
            try {
                if (goldData != null) {
                    dbUtils.saveOrUpdate(goldData);
                }
                if (usdCnyData != null) {
                    dbUtils.saveOrUpdate(usdCnyData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The decrement sits in finally, so a parse or database failure still counts the
                // response and the round can finish.
                mResponsesToWaitFor--;
            }
            onRequestsFinished();
        }

        @Override
        public void OnError(String e) {
            mResponsesToWaitFor--;
            onRequestsFinished();
        }
    };

    private StringDataListener stockListener = new StringDataListener() {
        @Override
        public void OnReceive(String response) {
            try {
                // Responses shorter than the index count plus custom count are dropped without
                // touching the database, but the finally block still counts them.
                List<StockData> stockHqlist = StockData.ArrayParser(response);
                // 数据不全时不处理
                if (stockHqlist.size() < mQuoteCount + mStockCount) {
                    return;
                }
                // When the stored count of type-0 rows differs from this response's size, all
                // type-0 rows are deleted first, so the table is rebuilt from this response.
                long allHqCount = dbUtils.count(Selector.from(StockData.class).where("type", "=", 0));

                if (allHqCount != stockHqlist.size()) {
                    dbUtils.delete(StockData.class, WhereBuilder.b("type", "=", 0));//清除数据库
                }
                // 所获取的数据保存在数据库中
                dbUtils.saveOrUpdateAll(stockHqlist);

                // 截取非大盘的几组数据
                mOtherStocks = stockHqlist.subList(mQuoteCount, stockHqlist.size());
                // 在后台线程检查预警
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkAlerts(mOtherStocks);
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mResponsesToWaitFor--;
                onRequestsFinished();
            }
        }

        @Override
        public void OnError(String e) {
            mResponsesToWaitFor--;
            onRequestsFinished();
        }
    };

    /**
     * 判断当前是否为开市时间
     */
    private boolean isMarketOpen() {
        // Starts true and any failed rule makes it false, using the device's local time, with
        // weekdays open 09:15 to 11:30 and 13:00 to 15:00. E.g. 11:30 is open, 11:31 closed, 12:45
        // closed by the hour-12 rule, 15:00 open and 15:01 closed.
        boolean result = true;
        Time now = new Time();
        now.setToNow();
        // 周六to周日为休息日。
        if (now.weekDay == 0 || now.weekDay == 6) {
            result = false;
        }
        if (now.hour < 9 || now.hour > 15 || now.hour == 12) {
            result = false;
        }
        if (now.hour == 9 && now.minute < 15) {
            result = false;
        }
        if (now.hour == 11 && now.minute > 30) {
            result = false;
        }
        if (now.hour == 15 && now.minute != 0) {
            result = false;
        }
        Log.d(TAG, "check stock time = " + result);
        return result;
    }

    private JsonDataListener okcoinListener = new JsonDataListener() {
        @Override
        public void OnReceive(JSONObject response) {
            StockData okcoin = null;
            try {
                // The url field picks the parser type: the plain ticker request is stored as type
                // 1 and any other as type 2; the response date is copied into the ticker object so
                // the parser sees it.
                String url = (String) response.get("url");
                String date = response.getString("date");
                JSONObject ticker = response.getJSONObject("ticker");
                ticker.put("date", date);
                if (ticker == null) {
                    mResponsesToWaitFor--;
                    return;
                }
                if ("https://www.okcoin.cn/api/ticker.do".equals(url)) {
                    okcoin = StockData.Parser(ticker.toString(), 1);
                    dbUtils.saveOrUpdate(okcoin);
                } else {
                    okcoin = StockData.Parser(ticker.toString(), 2);
                    dbUtils.saveOrUpdate(okcoin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The decrement sits in finally, so a malformed ticker response still counts
                // toward the round.
                mResponsesToWaitFor--;
            }
            onRequestsFinished();
        }
        @Override
        public void OnError(String e) {
            mResponsesToWaitFor--;
            onRequestsFinished();
        }
    };

}
