/*
 * Sets up the application when it starts. It opens the xUtils database named after the package at
 * version 2 and shares it through the static getDb, initialises AppSettings, and creates the
 * stock, sync-unit and alert tables. On the first launch only, it seeds sync units and default
 * stocks and carries an old preference row across. It then registers a location implementation, a
 * push-notification click handler, and sharing and login platform settings.
 * getDaemonConfigurations pairs two named processes, each with a service and a receiver, for the
 * daemon base class. getDb returns null until onCreate has run.
 */
package com.fendarex.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fendarex.market.daemon.HelpReceiver1;
import com.fendarex.market.daemon.HelpReceiver2;
import com.fendarex.market.daemon.HelpService;
import com.fendarex.market.entity.AlertEntity;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.PrefOldTable;
import com.fendarex.market.entity.PrefTable;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.entity.SynUnit;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.PrefsHelper;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.marswin89.marsdaemon.DaemonApplication;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.umeng.comm.core.sdkmanager.LocationSDKManager;
import com.umeng.comm.core.sdkmanager.LoginSDKManager;
import com.umeng.comm.core.utils.Log;
import com.umeng.community.location.DefaultLocationImpl;
import com.umeng.community.login.UMAuthService;
import com.umeng.community.login.UMLoginServiceFactory;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MarketApp extends DaemonApplication {

    private static final String TAG = "MarketApp";

    /**
     * Static, so every caller of getDb, including the widget factory, shares this one handle. It
     * is assigned only in onCreate.
     */
    private static DbUtils db;

    @Override
    public void onCreate() {
        super.onCreate();
        DbUtils.DaoConfig dbConfig = new DbUtils.DaoConfig(this);
        dbConfig.setDbName(this.getPackageName());
        dbConfig.setDbVersion(2);
        db = DbUtils.create(dbConfig);
        db.configDebug(true);
        db.configAllowTransaction(true);

        // AppSettings is initialised here so that later getInstance calls, such as the widget
        // factory's, find it ready.
        AppSettings.init(this);

        // These four tables are ensured on every start. A DbException part-way is printed and
        // skips the remaining creates in this block.
        try {
            db.createTableIfNotExist(CustomStock.class);
            db.createTableIfNotExist(StockData.class);
            db.createTableIfNotExist(SynUnit.class);
            db.createTableIfNotExist(AlertEntity.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Seeding runs once: "first_LAUNCHER" reads true while unset and is written false after.
        // A failure inside is printed and the rest of onCreate still runs.
        if (PrefsHelper.getBoolean(this, "first_LAUNCHER",
                true)) {
            // PrefOldTable and PrefTable are created only on the first launch, just before
            // initDatabase copies between them.
            try {
                db.createTableIfNotExist(PrefOldTable.class);
                db.createTableIfNotExist(PrefTable.class);
                initDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is cleared even when seeding failed, so seeding is not retried on the next
            // start.
            PrefsHelper.putBoolean(this, "first_LAUNCHER", false);
        }


        LocationSDKManager.getInstance().addAndUse(new DefaultLocationImpl());
        //设置友盟消息点击的回调方法
        PushAgent.getInstance(this).setNotificationClickHandler(new UHandler() {
            // Opens the activity whose class name the message carries and passes the message's
            // extra "feed_id" in a Bundle. Any failure is logged with its message, and nothing is
            // opened.
            @Override
            public void handleMessage(Context context, UMessage msg) {
                Log.d("notifi", "getting message");
                try {
                    JSONObject jsonObj = msg.getRaw();
                    // feedId stays empty when the message carries no raw JSON or no extra object.
                    String feedId = "";
                    if (jsonObj != null) {
                        Log.d("json", jsonObj.toString());
                        JSONObject extra = jsonObj.optJSONObject("extra");
                        feedId = extra == null ? "" : extra.optString("feed_id");
                    }
                    //跳转到指定的activity
                    Class<?> clazz = Class.forName(msg.activity);
                    Intent intent = new Intent(context, clazz);
                    Bundle bd = new Bundle();
                    bd.putString("feed_id", feedId);
                    intent.putExtras(bd);
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MarketApp.this.startActivity(intent);
                } catch (Exception e) {
                    Log.d("class", e.getMessage());
                }
            }
        });
        configurePlatforms();
    }


    /**
     * Registers app ids and keys for three sharing platforms, then installs the login service the
     * factory returns for "umeng_login_impl" as the one in use.
     */
    protected void configurePlatforms() {


        PlatformConfig.setQQZone("YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        PlatformConfig.setWeixin(
                "YOUR_WEIXIN_APP_ID",
                "YOUR_WEIXIN_APP_SECRET");

        PlatformConfig.setSinaWeibo(
                "YOUR_SINA_APP_KEY",
                "YOUR_SINA_APP_SECRET");

        UMAuthService loginImpl = UMLoginServiceFactory.getLoginService("umeng_login_impl");
        LoginSDKManager.getInstance().addAndUse(loginImpl);

    }

    /**
     * Seeds SynUnit rows: one built with 0 and code "stock", one built with 5 per quota code, then
     * single rows built with 3, 4 and 1 for fixed codes. It then migrates old preferences and adds
     * default stocks. Any exception propagates to the caller in onCreate.
     */
    private void initDatabase() throws Exception {
        SynUnit syndu = new SynUnit(0);
        syndu.setCode("stock");
        db.saveOrUpdate(syndu);

        // Only the first array entry is used, as a comma-separated list. For example, "a,b,c"
        // yields three SynUnit(5) rows with codes a, b and c.
        String[] arr = getResources().getStringArray(
                R.array.pref_quota_list_values)[0].split(",");
        for (int i = 0; i < arr.length; i++) {
            SynUnit stockindu = new SynUnit(5);
            stockindu.setCode(arr[i]);
            db.saveOrUpdate(stockindu);
        }
        SynUnit usdcn = new SynUnit(3);
        usdcn.setCode("USDCNY");
        db.saveOrUpdate(usdcn);
        SynUnit gc = new SynUnit(4);
        gc.setCode("hf_GC");
        db.saveOrUpdate(gc);
        SynUnit btc = new SynUnit(1);
        btc.setCode("BTC_LTC");
        db.saveOrUpdate(btc);

        // The old preference row is copied field by field into the PrefTable row, or into a new
        // one if none comes back. Then the PrefOldTable table is dropped.
        if (db.count(PrefOldTable.class) > 0) {
            PrefTable newPerf = db.findFirst(PrefTable.class);
            if (newPerf == null)
                newPerf = new PrefTable();
            // A count above zero was just checked, so findFirst has a row to return here.
            PrefOldTable oldpref = db.findFirst(PrefOldTable.class);
            newPerf.setLocksw(oldpref.getLocksw());
            newPerf.setQuotaids(oldpref.getQuotaids());
            newPerf.setServiceon(oldpref.getServiceon());
            newPerf.setShowbtc(oldpref.getShowbtc());
            newPerf.setShowhfgc(oldpref.getShowhfgc());
            newPerf.setShownotf(oldpref.getShownotf());
            newPerf.setShowstock(oldpref.getShowstock());
            newPerf.setShowusdcny(oldpref.getShowusdcny());
            newPerf.setSyncfrequency(oldpref.getSyncfrequency());
            newPerf.setTextstyle(oldpref.getTextstyle());
            newPerf.setToday(oldpref.getToday());
            newPerf.setWarnaudio(oldpref.getWarnaudio());
            newPerf.setWarnaudioname(oldpref.getWarnaudioname());
            db.saveOrUpdate(newPerf);
            // The old table is dropped only after the new row is saved, so a failed save leaves
            // the old data in place.
            db.dropTable(PrefOldTable.class);
        }
        // Seven default stocks are added when count reports none. Each status is set to its list
        // index, 0 through 6, in insertion order.
        if (db.count(CustomStock.class) <= 0) {
            List<CustomStock> stocks = new ArrayList<CustomStock>();
            stocks.add(new CustomStock("601318", "sh601318", "中国平安"));
            stocks.add(new CustomStock("600519", "sh600519", "贵州茅台"));
            stocks.add(new CustomStock("600000", "sh600000", "浦发银行"));
            stocks.add(new CustomStock("002024", "sz002024", "苏宁云商"));
            stocks.add(new CustomStock("600048", "sh600048", "保利地产"));
            stocks.add(new CustomStock("300027", "sz300027", "华谊兄弟"));
            stocks.add(new CustomStock("601899", "sh601899", "紫金矿业"));
            for (int i = 0; i < stocks.size(); i++)
                stocks.get(i).setStatus(i);
            db.saveOrUpdateAll(stocks);
        }
    }

    /**
     * Returns the shared handle that onCreate opened.
     */
    public static DbUtils getDb() {
        return db;
    }

    @Override
    public void attachBaseContextByDaemon(Context base) {
        super.attachBaseContextByDaemon(base);
    }

    /**
     * 需要保活的进程配置，需要在其中指定主进程和守护进程
     */
    @Override
    protected DaemonConfigurations getDaemonConfigurations() {
        // Puts MarketService with HelpReceiver1 in the ":daemon" process. MarketService is the
        // same service that BootBroadcastReceiver starts.
        final DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                "com.fendarex.market:daemon",
                MarketService.class.getCanonicalName(),
                HelpReceiver1.class.getCanonicalName());
        // The second process, ":Help", pairs HelpService with HelpReceiver2.
        final DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                "com.fendarex.market:Help",
                HelpService.class.getCanonicalName(),
                HelpReceiver2.class.getCanonicalName());

        DaemonListenerImpl listener = new DaemonListenerImpl();
        return new DaemonConfigurations(configuration1, configuration2, listener);
    }

    /**
     * All three callbacks are empty, so the daemon library's start and death notifications lead to
     * no action here.
     */
    class DaemonListenerImpl implements DaemonConfigurations.DaemonListener {
        @Override
        public void onPersistentStart(Context context) {

        }

        @Override
        public void onDaemonAssistantStart(Context context) {

        }

        @Override
        public void onWatchDaemonDaed() {

        }
    }
}
