/*
 * Reads and writes the app's settings, most of which live in the single PrefTable row. Each getter
 * loads that row again, and each setter loads it, changes one field and saves it back. Flags are
 * stored as 1 or 0 and read as true only for 1. init must run before getInstance, which otherwise
 * returns null. A few lock and widget values come from PrefsHelper instead, and getStockCount
 * counts index sync units.
 */
package com.fendarex.market.util;

import android.content.Context;

import com.fendarex.market.MarketApp;
import com.fendarex.market.entity.PrefTable;
import com.fendarex.market.entity.SynUnit;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

/**
 * 应用设置，保存在 PrefTable 的那一行中。每次调用都重新读取数据库，因为 MarketService 运行在
 * 自己的进程里，另一进程写入的设置要立即可见。
 */
public class AppSettings {

    private static AppSettings instance;

    private Context context;

    private AppSettings(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // getApplicationContext keeps the stored context independent of the caller's lifetime.
        // Calling init again replaces the instance.
        instance = new AppSettings(context.getApplicationContext());
    }

    public static AppSettings getInstance() {
        return instance;
    }

    /** 读取设置行；没有时按字段默认值新建一行 */
    private PrefTable load() {
        // When no row exists, the new PrefTable is saved, so later loads and saves work on that
        // one stored row and its field defaults become the initial settings.
        DbUtils db = MarketApp.getDb();
        try {
            PrefTable pref = db.findFirst(PrefTable.class);
            if (pref == null) {
                pref = new PrefTable();
                db.createTableIfNotExist(PrefTable.class);
                db.saveOrUpdate(pref);
            }
            return pref;
        } catch (DbException e) {
            e.printStackTrace();
            return new PrefTable();
        }
    }

    private void save(PrefTable pref) {
        try {
            MarketApp.getDb().saveOrUpdate(pref);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    // 数据同步服务总开关
    public boolean isSyncEnabled() {
        // Any stored value other than 1, including 0, reads as off.
        return load().getServiceon() == 1;
    }

    public void setSyncEnabled(boolean enabled) {
        // Loading right before the change means the write starts from the row as currently stored,
        // including fields another process changed since this process last read them.
        PrefTable pref = load();
        pref.setServiceon(enabled ? 1 : 0);
        save(pref);
    }

    // 同步频率，单位秒
    public int getSyncFrequency() {
        return load().getSyncfrequency();
    }

    public void setSyncFrequency(int frequency) {
        PrefTable pref = load();
        pref.setSyncfrequency(frequency);
        save(pref);
    }

    // 通知栏显示
    public boolean isNotificationEnabled() {
        return load().getShownotf() == 1;
    }

    public void setNotificationEnabled(boolean enabled) {
        PrefTable pref = load();
        pref.setShownotf(enabled ? 1 : 0);
        save(pref);
    }

    // 锁屏显示
    public boolean isLockEnabled() {
        return load().getLocksw() == 1;
    }

    public void setLockEnabled(boolean enabled) {
        PrefTable pref = load();
        pref.setLocksw(enabled ? 1 : 0);
        save(pref);
    }

    // 锁屏显示指数
    public boolean isLockQuotaEnabled() {
        return load().getLockquotasw() == 1;
    }

    public void setLockQuotaEnabled(boolean enabled) {
        PrefTable pref = load();
        pref.setLockquotasw(enabled ? 1 : 0);
        save(pref);
    }

    // 锁屏面板位置：0 顶部，1 居中，2 底部
    public int getLockGravity() {
        return load().getLockdisplaypos();
    }

    public void setLockGravity(int gravity) {
        PrefTable pref = load();
        pref.setLockdisplaypos(gravity);
        save(pref);
    }

    // 仅在开市时间显示锁屏面板
    public boolean isLockTimeEnabled() {
        return load().getLockshowtime() == 1;
    }

    public void setLockTimeEnabled(boolean enabled) {
        PrefTable pref = load();
        pref.setLockshowtime(enabled ? 1 : 0);
        save(pref);
    }

    public boolean isShowCustomList() {
        return load().getShowstock() == 1;
    }

    public void setShowCustomList(boolean value) {
        PrefTable pref = load();
        pref.setShowstock(value ? 1 : 0);
        save(pref);
    }

    public boolean isShowUsdCny() {
        return load().getShowusdcny() == 1;
    }

    public void setShowUsdCny(boolean value) {
        PrefTable pref = load();
        pref.setShowusdcny(value ? 1 : 0);
        save(pref);
    }

    public boolean isShowGold() {
        return load().getShowhfgc() == 1;
    }

    public void setShowGold(boolean value) {
        PrefTable pref = load();
        pref.setShowhfgc(value ? 1 : 0);
        save(pref);
    }

    public boolean isShowCoins() {
        return load().getShowbtc() == 1;
    }

    public void setShowCoins(boolean value) {
        PrefTable pref = load();
        pref.setShowbtc(value ? 1 : 0);
        save(pref);
    }

    // 所用的 pref_quota_list_values 项
    public int getQuotaIndex() {
        return load().getQuotaids();
    }

    public void setQuotaIndex(int value) {
        PrefTable pref = load();
        pref.setQuotaids(value);
        save(pref);
    }

    public int getFontMode() {
        return load().getTextstyle();
    }

    public void setFontMode(int value) {
        PrefTable pref = load();
        pref.setTextstyle(value);
        save(pref);
    }

    // 预警声音
    public String getSoundName() {
        // The sound's name and its path are separate columns written by separate setters, so a new
        // sound needs both setSoundName and setSoundPath.
        return load().getWarnaudioname();
    }

    public void setSoundName(String name) {
        PrefTable pref = load();
        pref.setWarnaudioname(name);
        save(pref);
    }

    // "default" 为系统默认声音，否则为文件路径
    public String getAlertSound() {
        return load().getWarnaudio();
    }

    public void setSoundPath(String path) {
        PrefTable pref = load();
        pref.setWarnaudio(path);
        save(pref);
    }

    public String getLastServiceRunDate() {
        // Stored as a string exactly as given; nothing here parses or compares it.
        return load().getToday();
    }

    public void setLastServiceRunDate(String date) {
        PrefTable pref = load();
        pref.setToday(date);
        save(pref);
    }

    // 锁屏面板的开关由 LockConfigActivity 存在 PrefsHelper 中
    public boolean showsLockCoins() {
        // Unlike the getters above, these read PrefsHelper, not the database, and fall back to
        // false or 0 when the key was never written.
        return PrefsHelper.getBoolean(context, "lock_btc_sw", false);
    }

    public boolean showsLockUsdCny() {
        return PrefsHelper.getBoolean(context, "lock_usdcny_sw", false);
    }

    public boolean showsLockGold() {
        return PrefsHelper.getBoolean(context, "lock_hfgc_sw", false);
    }

    public int getWidgetLayout() {
        return PrefsHelper.getInt(context, "widget_layout", 0);
    }

    public int getRefreshMode() {
        return PrefsHelper.getInt(context, "refresh_mode", 0);
    }

    /** 行情请求中排在前面的指数个数，即类型为 5 的同步单元数 */
    public int getStockCount() {
        try {
            // count returns a long that is narrowed to int. A database error counts as zero
            // indices.
            return (int) MarketApp.getDb().count(Selector.from(SynUnit.class).where("type", "=", 5));
        } catch (DbException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
