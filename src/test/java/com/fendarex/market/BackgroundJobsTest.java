/*
 * Robolectric tests that run MarketService and its receivers against a stub market data server.
 * They check what ends up in the database, the notifications, the app widget and the lock dialog.
 * Each test drives the service by broadcasting its actions, then idles the main looper so the
 * receivers run before the assertions. Background work is awaited with waitFor, and most tests end
 * by broadcasting STOP_SERVICE_ACTION so the scheduler stops. The last tests cover the boot and
 * unlock receivers, push-click handling and the news parser.
 */
package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fendarex.market.activity.HotNewsDetailActivity;
import com.fendarex.market.activity.StockDetailActivity;
import com.fendarex.market.entity.AlertEntity;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.entity.StockNews;
import com.fendarex.market.entity.SynUnit;
import com.fendarex.market.util.AppSettings;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.MarketDataServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    private DbUtils db;

    @Before
    public void setUp() {
        // startOnce lets every test share one running stub server.
        MarketDataServer.startOnce();
        app = RuntimeEnvironment.getApplication();
        db = MarketApp.getDb();
    }

    /** Runs the main looper until the condition holds (Volley and the service work on threads). */
    private void waitFor(Callable<Boolean> done) throws Exception {
        // 300 rounds of 50 ms cap the wait at about 15 seconds. Each round idles the main looper
        // first, so callbacks posted from worker threads run before the condition is checked.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private ServiceController<MarketService> startService(Intent intent) throws Exception {
        // create followed by startCommand, with flags 0 and start id 1, drives the service as a
        // real start would. The wait needs both stored rows of type 2 and at least one widget
        // update, and the final idle runs whatever those steps posted.
        ServiceController<MarketService> c = Robolectric.buildService(MarketService.class, intent).create()
                .startCommand(0, 1);
        waitFor(() -> db.count(Selector.from(StockData.class).where("type", "=", 2)) > 0
                && widgetUpdates() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private long widgetUpdates() {
        // Counts every broadcast of that action since the application started, so callers compare
        // against a count taken earlier.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> MarketService.WIDGET_UPDATE_ACTION.equals(i.getAction())).count();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<Notification> alerts() {
        List<Notification> list = new ArrayList<Notification>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Alert notifications are told apart from the others by their title.
            if ("自选股预警".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                list.add(n);
            }
        }
        return list;
    }

    private void broadcast(String action) {
        // Idling after the send runs the receivers at once, so the next line sees their effect.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceStoresQuotesAndShowsNotification() throws Exception {
        Intent intent = new Intent(app, MarketService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ServiceController<MarketService> c = startService(intent);

        // With the stub's answers the database holds four rows of type 0 with status 0 and seven
        // with a nonzero status. The first and last names check the order by status.
        assertEquals(4, db.count(Selector.from(StockData.class).where("type", "=", 0).and("status", "=", 0)));
        List<StockData> custom = db.findAll(Selector.from(StockData.class).where("type", "=", 0)
                .and("status", "<>", 0).orderBy("status"));
        assertEquals(7, custom.size());
        assertEquals("中国平安", custom.get(0).getName());
        assertEquals("紫金矿业", custom.get(6).getName());
        for (int type = 1; type <= 4; type++) {
            assertEquals("type " + type, 1, db.count(Selector.from(StockData.class).where("type", "=", type)));
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is updated once every answer of the cycle has arrived.
        waitFor(() -> "中国平安".equals(text(shadowOf(nm).getNotification(8763).contentView.apply(app, null), R.id.stock_name1)));
        View notif = shadowOf(nm).getNotification(8763).contentView.apply(app, null);
        assertEquals("苏宁云商", text(notif, R.id.stock_name4));
        // The first notification row shows the first custom stock's price from the stub.
        assertEquals("42.37", text(notif, R.id.price_txt1));

        // Each action toggles one thing: stop clears the scheduler, start creates it again, hide
        // removes the notification and show posts it again.
        broadcast(MarketService.STOP_SERVICE_ACTION);
        assertNull(c.get().scheduler);
        broadcast(MarketService.START_SERVICE_ACTION);
        assertNotNull(c.get().scheduler);
        broadcast(MarketService.HIDE_NOTIFICATION_ACTION);
        assertNull(shadowOf(nm).getNotification(8763));
        broadcast(MarketService.SHOW_NOTIFICATION_ACTION);
        assertNotNull(shadowOf(nm).getNotification(8763));
        broadcast(MarketService.STOP_SERVICE_ACTION);
    }

    @Test
    public void crossedLimitAlertsOnceAndReArms() throws Exception {
        // A 300-second sync period keeps scheduled ticks out of the test's waits, so data
        // refreshes only on the broadcasts below.
        AppSettings.getInstance().setSyncFrequency(300);
        setClock(LocalDateTime.of(2024, 3, 15, 15, 30)); // a Friday, after the close
        CustomStock ping = db.findFirst(Selector.from(CustomStock.class).where("qcode", "=", "sh601318"));
        // Setting alarm to 1 on the custom stock, together with a max-value AlertEntity at 42,
        // sets up the alert. The later steps need the stub price to lie between 42 and 50.
        ping.setAlarm(1);
        db.saveOrUpdate(ping);
        AlertEntity high = new AlertEntity();
        high.setQcode("sh601318");
        high.setType(AlertEntity.TYPE_MAXVALUE);
        high.setLimit1(42f);
        db.saveOrUpdate(high);

        ServiceController<MarketService> c = startService(new Intent(app, MarketService.class));
        // Waits for both the single notification and the stored latch, alerted equal to 1.
        waitFor(() -> alerts().size() == 1 && db.findFirst(AlertEntity.class).getAlerted() == 1);
        // The alert's content intent opens the stock detail screen for the alerted code.
        Intent open = shadowOf(alerts().get(0).contentIntent).getSavedIntent();
        assertEquals(StockDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sh601318", open.getStringExtra("qcode"));

        // Still crossed: no second alert, after a scheduled tick and a config change.
        long updates = widgetUpdates();
        // Each broadcast is awaited through one more widget update, so both refreshes have
        // finished before the count is checked. The short sleep gives a late alert time to appear.
        broadcast(MarketService.UPDATE_DATA_ACTION);
        waitFor(() -> widgetUpdates() > updates);
        broadcast(MarketService.UPDATE_CONFIG_ACTION);
        waitFor(() -> widgetUpdates() > updates + 1);
        Thread.sleep(500);
        assertEquals(1, alerts().size());

        // Fallen back below the limit after the cool-down: re-armed; crossed again: one more alert.
        AlertEntity stored = db.findFirst(AlertEntity.class);
        stored.setLimit1(50f);
        // Backdating the last alert by the cool-down plus one second makes the cool-down expire.
        // Raising the limit to 50 puts the price below it, which clears the latch.
        stored.setTime(System.currentTimeMillis() - MarketService.ALERT_COOLDOWN_MS - 1000);
        db.saveOrUpdate(stored);
        broadcast(MarketService.UPDATE_CONFIG_ACTION);
        waitFor(() -> db.findFirst(AlertEntity.class).getAlerted() == 0);
        stored = db.findFirst(AlertEntity.class);
        // Lowering the limit back to 42 crosses it again, and with the latch cleared that gives
        // the second alert.
        stored.setLimit1(42f);
        db.saveOrUpdate(stored);
        broadcast(MarketService.UPDATE_CONFIG_ACTION);
        waitFor(() -> alerts().size() == 2);

        // The next session re-arms the latch: still crossed, it alerts once more.
        setClock(LocalDateTime.of(2024, 3, 18, 9, 30));
        // On the new session's tick the latch is re-armed, and the limit, still crossed, alerts a
        // third time.
        broadcast(MarketService.UPDATE_DATA_ACTION);
        waitFor(() -> alerts().size() == 3);
        broadcast(MarketService.STOP_SERVICE_ACTION);
    }

    /** The device clock, as the service reads it for trading hours, in the JVM's time zone. */
    private static void setClock(LocalDateTime time) {
        // Robolectric's SystemClock.setCurrentTimeMillis sets the wall-clock time the service
        // reads.
        SystemClock.setCurrentTimeMillis(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test
    public void widgetShowsQuotesListAndButtons() throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        // Creating a widget starts MarketService. The first start intent carries sysdata true and
        // is used to run the service.
        int id = shadowOf(awm).createWidget(MarketWidgetProvider.class, R.layout.main_widget_layout);
        shadowOf(awm).createWidget(MarketWidgetProvider.class, R.layout.main_widget_layout); // redrawn after it
        Intent update = shadowOf(app).getNextStartedService();
        assertTrue(update.getBooleanExtra("sysdata", false));
        ServiceController<MarketService> service = startService(update);
        View widget = shadowOf(awm).getViewFor(id);
        // The time text begins with the update prefix once quotes have been drawn.
        waitFor(() -> text(widget, R.id.time_txt).startsWith("更新于"));
        assertEquals("上证", text(widget, R.id.sh_name_txt));
        assertEquals("创业", text(widget, R.id.cyb_name_txt));
        // The four index cells, in this order, each open a detail activity for their index code.
        int[] cells = {R.id.sh_layout, R.id.zxb_layout, R.id.sz_layout, R.id.cyb_layout};
        String[] codes = {"sh000001", "sz399001", "sz399005", "sz399006"};
        for (int i = 0; i < 4; i++) {
            widget.findViewById(cells[i]).performClick();
            assertEquals(codes[i], shadowOf(app).getNextStartedActivity().getStringExtra("qcode"));
        }
        // These prices come from the stub server's answers.
        assertEquals("2155.9", text(widget, R.id.hfgc_price));
        assertEquals("7.1986", text(widget, R.id.usdcny_price));
        assertEquals("470000", text(widget, R.id.btc_price_txt));
        assertEquals("620", text(widget, R.id.ltc_price_txt));

        // The list rows come from CustomSetService's factory, which holds the seven custom stocks
        // after onDataSetChanged.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(CustomSetService.class)
                .onGetViewFactory(new Intent(app, CustomSetService.class));
        rows.onDataSetChanged();
        assertEquals(7, rows.getCount());
        assertEquals("贵州茅台", text(rows.getViewAt(1).apply(app, null), R.id.stock_name));

        // Draining the queue makes the next started service the one the update button causes.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the starts made so far
        }
        widget.findViewById(R.id.update_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(MarketService.class.getName(), refresh.getComponent().getClassName());
        // The refresh start is marked by the refrech extra.
        assertTrue(refresh.getBooleanExtra("refrech", false));

        // Disabling the last widget stops the service, and destroy then leaves no scheduler.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, MarketWidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MarketService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(service.get().scheduler);
    }

    @Test
    public void indexRowsDrawWhenIndicesAreMissing() throws Exception {
        // No index units: the service starts and stores the custom stocks alone.
        AppSettings.getInstance().setSyncFrequency(300);
        // With all type-5 units deleted, the service has no indices to request. Only create runs,
        // with no start command.
        db.delete(SynUnit.class, WhereBuilder.b("type", "=", 5));
        Robolectric.buildService(MarketService.class).create();
        // Seven rows of type 0 means the custom stocks alone, against eleven in the first test.
        waitFor(() -> db.count(Selector.from(StockData.class).where("type", "=", 0)) == 7);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        View widget = shadowOf(awm).getViewFor(
                shadowOf(awm).createWidget(MarketWidgetProvider.class, R.layout.main_widget_layout));
        // The dialog is shown before the widget update, so the same broadcast redraws both. With
        // no indices its first index row stays hidden.
        StockDialog dialog = new StockDialog(app);
        dialog.show();
        broadcast(MarketService.WIDGET_UPDATE_ACTION);
        assertTrue(text(widget, R.id.time_txt).startsWith("更新于"));
        assertEquals(View.GONE, dialog.findViewById(R.id.stock_index_row1).getVisibility());

        // Three of the four indices stored: the first row shows, the second is hidden.
        for (String code : new String[] {"sh000001", "sz399001", "sz399005"}) {
            // Three type-5 units give ten type-0 rows after the config update: seven custom stocks
            // and three indices.
            SynUnit unit = new SynUnit(5);
            unit.setCode(code);
            db.saveOrUpdate(unit);
        }
        broadcast(MarketService.UPDATE_CONFIG_ACTION);
        waitFor(() -> db.count(Selector.from(StockData.class).where("type", "=", 0)) == 10);
        broadcast(MarketService.WIDGET_UPDATE_ACTION);
        assertEquals("上证", text(widget, R.id.sh_name_txt));
        // With fewer than four indices the second row is hidden in both the widget and the dialog,
        // while the first row shows.
        assertEquals(View.GONE, widget.findViewById(R.id.stock_index_row2).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.stock_index_row2).getVisibility());
        broadcast(MarketService.STOP_SERVICE_ACTION);
    }

    @Test
    public void lockPanelShowsOnScreenOnAndGoesOnUnlock() throws Exception {
        AppSettings.getInstance().setLockEnabled(true);
        startService(new Intent(app, MarketService.class));
        // Restricted input mode makes the keyguard report the screen as locked, which the
        // screen-on receiver needs before it shows the dialog.
        shadowOf(app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        broadcast(Intent.ACTION_SCREEN_ON);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StockDialog);
        assertTrue(dialog.isShowing());
        // The dialog labels the index with a shorter name than the widget does, and it fills in
        // the time text.
        assertEquals("上", text(dialog.getWindow().getDecorView(), R.id.sh_name_txt));
        assertFalse(text(dialog.getWindow().getDecorView(), R.id.time_txt).isEmpty());
        ListView list = dialog.findViewById(R.id.custom_stock_list);
        assertEquals(5, list.getAdapter().getCount());

        // Unlocking dismisses the dialog.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertFalse(dialog.isShowing());
        broadcast(MarketService.STOP_SERVICE_ACTION);
    }

    @Test
    public void bootAndUnlockStartServiceAndFirstUnlockIsReportedOnce() {
        // Boot completion starts MarketService.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MarketService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The analytics event is counted before and after two unlocks. Each unlock starts the
        // service again, but the event is recorded only once.
        int before = Collections.frequency(MobclickAgent.getEvents(), "mk_can_get_present");
        broadcast(Intent.ACTION_USER_PRESENT);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals(before + 1, Collections.frequency(MobclickAgent.getEvents(), "mk_can_get_present"));
    }

    @Test
    public void pushClickOpensNamedActivityWithFeedId() throws Exception {
        // The push message names the activity in its body and carries feed_id in its extra. A
        // click starts that activity with feed_id copied into the intent.
        JSONObject raw = new JSONObject("{\"body\":{\"activity\":\"" + HotNewsDetailActivity.class.getName()
                + "\"},\"extra\":{\"feed_id\":\"f42\"}}");
        PushAgent.getInstance(app).clickNotification(new UMessage(raw));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HotNewsDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("f42", started.getStringExtra("feed_id"));
    }

    @Test
    public void starNewsListGivesItems() {
        // ArrayParserStar reads the JSON after the variable assignment and strips the HTML tags
        // from the name to make the title. It builds the URL from the date's digits followed by
        // the id, and stores the date as epoch seconds in the JVM's zone.
        List<StockNews> news = StockNews.ArrayParserStar("var news={\"content\":[{\"id\":77,"
                + "\"name\":\"<b>央行降准</b>\",\"date\":\"2024-03-15 09:30:00\"}]}");
        assertEquals(1, news.size());
        assertEquals("央行降准", news.get(0).getTitle());
        assertEquals("http://rss.jrj.com.cn/2024/03/15093077.js", news.get(0).getUrl());
        assertEquals(LocalDateTime.of(2024, 3, 15, 9, 30).atZone(ZoneId.systemDefault()).toEpochSecond(),
                news.get(0).getCtime());
    }
}
