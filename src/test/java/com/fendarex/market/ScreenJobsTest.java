/*
 * Walks each screen of the app from its start under Robolectric, with quotes and pages served by
 * the MarketDataServer started before every test. It covers the main screen's tabs, the custom
 * tab's quote rows, search and add, stock detail charts and pages, alert settings, app settings
 * and lock settings. Work finishing on other threads is awaited with waitFor, which idles the main
 * looper in 50 ms steps, while idle alone runs what is already posted. refreshedMain and
 * openAlertSettings are the shared paths into a loaded quote list and the alert screen. Expected
 * values are read from the database or resources at run time rather than fixed.
 */
package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fendarex.market.activity.LockConfigActivity;
import com.fendarex.market.activity.MainActivity;
import com.fendarex.market.activity.SearchActivity;
import com.fendarex.market.activity.StockDetailActivity;
import com.fendarex.market.activity.StockNoticeDetailActivity;
import com.fendarex.market.activity.WarningSettingActivity;
import com.fendarex.market.activity.WebViewActivity;
import com.fendarex.market.entity.AlertEntity;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.fragment.StockChartFragment;
import com.fendarex.market.fragment.StockNewsFragment;
import com.fendarex.market.fragment.StockNoticeFragment;
import com.fendarex.market.fragment.StockWebFragment;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.widget.SwitchButton;
import com.github.mikephil.charting.charts.CombinedChart;
import com.lidroid.xutils.db.sqlite.Selector;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketDataServer;

/** Each screen's job from its start, with data from the market-data stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row of the custom tab on screen
public class ScreenJobsTest {

    /**
     * Expected text colours of a row's stock_gains view: FALL when the gains string begins with
     * "-", RISE otherwise, including a zero or empty value.
     */
    private static final int RISE = 0xFFFF4444;
    private static final int FALL = 0xFF7BB704;

    @Before
    public void setUp() {
        MarketDataServer.startOnce();
    }

    @Test
    public void mainScreenSwitchesTabs() {
        // setupActivity runs create, start, resume and visible, so the default tab's fragment is
        // already committed; without extras the custom tab is the one shown.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertShown(main, "custom");
        main.findViewById(R.id.btn_news).performClick();
        assertShown(main, "news");
        main.findViewById(R.id.btn_setting).performClick();
        assertShown(main, "setting");
        main.findViewById(R.id.btn_custom).performClick();
        assertShown(main, "custom");
        // Started with from_widget set to true, the main screen opens on the setting tab instead.
        assertShown(Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("from_widget", true)).setup().get(), "setting");
    }

    @Test
    public void customTabShowsRefreshedQuotesAndOpensDetailAndAlerts() throws Exception {
        MainActivity main = refreshedMain();
        RecyclerView quotas = (RecyclerView) main.findViewById(R.id.quota_list);
        RecyclerView stocks = (RecyclerView) main.findViewById(R.id.stock_list);
        // The 4 index rows and 7 stock rows are the counts refreshedMain waited for; the seven are
        // the custom stocks seeded on first launch.
        assertEquals(4, quotas.getAdapter().getItemCount());
        assertEquals(7, stocks.getAdapter().getItemCount());
        // Each row is matched to the StockData row of the same name, so the binding is checked
        // without fixed prices; findViewHolderForAdapterPosition returns null for a row that is
        // not laid out, which is why all seven must fit.
        for (int i = 0; i < 7; i++) {
            View row = stocks.findViewHolderForAdapterPosition(i).itemView;
            StockData data = MarketApp.getDb().findFirst(Selector.from(StockData.class)
                    .where("name", "=", text(row, R.id.stock_name)));
            assertEquals(data.getCurrentPrice(), text(row, R.id.stock_price));
            assertEquals(data.getGain(), text(row, R.id.stock_gain));
            assertEquals(data.getHighestPrice(), text(row, R.id.stock_price_h));
            assertEquals(data.getLowestPrice(), text(row, R.id.stock_price_l));
            assertEquals(data.getGains().startsWith("-") ? FALL : RISE,
                    ((TextView) row.findViewById(R.id.stock_gains)).getCurrentTextColor());
        }
        View first = stocks.findViewHolderForAdapterPosition(0).itemView;
        first.findViewById(R.id.list_item_layout).performClick();
        // Robolectric only records the started activity, so the intent is taken from the shadow's
        // queue; its qcode must end with the displayed code, since qcodes carry a market prefix
        // such as sh.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(StockDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("qcode").endsWith(text(first, R.id.stock_code)));

        // Also checks the alert-settings path from this same loaded screen.
        openAlertSettings(main);
    }

    @Test
    public void searchAddsChosenStockFirstAndRefusesOthers() throws Exception {
        // 600048 is removed first so that search has a stock it may add, while 600000 stays in the
        // list and must be refused.
        CustomStock gone = MarketApp.getDb().findFirst(Selector.from(CustomStock.class).where("code", "=", "600048"));
        MarketApp.getDb().delete(gone);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_search).performClick();
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The count is taken after the removal, so the refused add must leave it unchanged and the
        // accepted add must raise it by exactly one.
        long count = MarketApp.getDb().count(Selector.from(CustomStock.class));

        // With nothing chosen, add only shows a toast and stores nothing.
        search.findViewById(R.id.btn_add).performClick();
        assertEquals("请先选择股票", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.stockSearch)).setText("600");
        final ListView results = (ListView) search.findViewById(R.id.resultList);
        // Typing the prefix starts a search whose results arrive asynchronously; the test waits
        // until exactly three results are listed.
        waitFor(() -> results.getAdapter().getCount() == 3);
        choose(results, "600000");
        // Adding a code already in the list shows a toast, keeps the count and keeps the screen
        // open.
        search.findViewById(R.id.btn_add).performClick();
        assertEquals("该股票已在自选列表中", ShadowToast.getTextOfLatestToast());
        assertEquals(count, MarketApp.getDb().count(Selector.from(CustomStock.class)));
        assertFalse(search.isFinishing());

        choose(results, "600048");
        search.findViewById(R.id.btn_add).performClick();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // Sorted by status, the new stock must come first, so the add gives it the lowest status;
        // after a successful add the search screen finishes.
        List<CustomStock> stored = MarketApp.getDb().findAll(Selector.from(CustomStock.class).orderBy("status"));
        assertEquals(count + 1, stored.size());
        assertEquals("sh600048", stored.get(0).getQcode());
        assertTrue(search.isFinishing());
    }

    @Test
    public void stockDetailShowsIndexQuoteChartsAndPages() throws Exception {
        // refreshedMain guarantees all four index rows are laid out, so each can be read by
        // position.
        MainActivity main = refreshedMain();
        RecyclerView quotas = (RecyclerView) main.findViewById(R.id.quota_list);
        for (int i = 0; i < 4; i++) {
            View row = quotas.findViewHolderForAdapterPosition(i).itemView;
            // Clicks the index row whose name matches the name expected in the detail title below.
            if ("上证指数".equals(text(row, R.id.tv_name))) {
                row.performClick();
            }
        }
        ActivityController<StockDetailActivity> screen = Robolectric.buildActivity(StockDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        StockDetailActivity detail = screen.get();
        // Volume and amount are compared with their unit suffixes, so any change to the screen's
        // number formatting breaks these checks.
        assertEquals("上证指数(000001)", text(detail.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("4281600万", text(detail.getWindow().getDecorView(), R.id.tv_volume));
        assertEquals("4210亿", text(detail.getWindow().getDecorView(), R.id.tv_amount));
        // The alert button is hidden on an index's detail screen.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_warning).getVisibility());

        // Radios and chart fragments are paired by index: the i-th radio must load the i-th
        // StockChartFragment in manager order, so a change in the order the fragments are created
        // breaks this loop.
        int[] radios = {R.id.radio_min, R.id.radio_dk, R.id.radio_wk, R.id.radio_mk};
        List<Fragment> charts = fragments(detail, StockChartFragment.class);
        for (int i = 0; i < 4; i++) {
            ((RadioButton) detail.findViewById(radios[i])).performClick();
            final CombinedChart chart = (CombinedChart) charts.get(i).getView().findViewById(R.id.cc);
            // A null data set means the chart has not finished loading.
            waitFor(() -> chart.getData() != null);
        }
        View month = charts.get(3).getView();
        final CombinedChart chart = (CombinedChart) month.findViewById(R.id.cc);
        Object before = chart.getData();
        // rbn_complex_right opens a popup window; choosing rl_backward_complex reloads the monthly
        // chart, which is detected by getData returning a different object than before.
        month.findViewById(R.id.rbn_complex_right).performClick();
        View popup = shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.rl_backward_complex).performClick();
        waitFor(() -> chart.getData() != null && chart.getData() != before);

        ((RadioButton) detail.findViewById(R.id.radio_notice)).performClick();
        final ListView notices = pageList(detail, StockNoticeFragment.class);
        waitFor(() -> notices.getAdapter().getCount() > 0);
        // performItemClick with a null view and position 0 is enough for the list's listener to
        // start the notice detail screen.
        notices.performItemClick(null, 0, 0);
        final StockNoticeDetailActivity notice = Robolectric.buildActivity(StockNoticeDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The content layout becomes visible once the notice has loaded, after which its text must
        // not be empty.
        waitFor(() -> notice.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        assertFalse(text(notice.getWindow().getDecorView(), R.id.tv_content).isEmpty());

        ((RadioButton) detail.findViewById(R.id.radio_news)).performClick();
        final ListView news = pageList(detail, StockNewsFragment.class);
        waitFor(() -> news.getAdapter().getCount() > 0);
        news.performItemClick(null, 0, 0);
        assertEquals(WebViewActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Choosing overview and finance creates their StockWebFragments, and each is then waited
        // on until its web_view is visible.
        for (int id : new int[] {R.id.radio_overview, R.id.radio_finance}) {
            ((RadioButton) detail.findViewById(id)).performClick();
        }
        for (final Fragment page : fragments(detail, StockWebFragment.class)) {
            waitFor(() -> page.getView().findViewById(R.id.web_view).getVisibility() == View.VISIBLE);
        }

        // Turned: one set of charts and pages again, only the chosen chart and page shown.
        detail = screen.recreate().get();
        idle();
        List<Fragment> all = detail.getSupportFragmentManager().getFragments();
        // A second set of charts and pages would push the size above 9; the fixed positions 4 and
        // 8 tie the visibility check to the order the manager lists fragments after restore.
        assertEquals(9, all.size());
        for (int i = 0; i < all.size(); i++) {
            assertEquals(i == 4 || i == 8, !all.get(i).isHidden());
        }
    }

    @Test
    public void alertSettingsStoreAndDeleteTheGainLimit() throws Exception {
        // The controller is kept so the tab can be paused while the alert screen is in front and
        // resumed afterwards.
        ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class).setup();
        WarningSettingActivity alert = openAlertSettings(tab.get());
        tab.pause(); // the alert screen covers the tab
        String qcode = alert.getIntent().getStringExtra("qcode");
        EditText gain = (EditText) alert.findViewById(R.id.et_max_gains);
        // A lone "." is not a number, so OK only shows a toast and the screen stays open.
        gain.setText(".");
        ((SwitchButton) alert.findViewById(R.id.sb_max_gains)).setChecked(true);
        alert.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入正确的数值", ShadowToast.getTextOfLatestToast());
        assertFalse(alert.isFinishing());
        gain.setText("");
        // split("") yields single characters, so "12.5" is typed one key at a time at the cursor;
        // the field's input handling leaves 10, as asserted below.
        for (String key : "12.5".split("")) {
            gain.getText().insert(gain.getSelectionStart(), key); // typed at the cursor
        }
        assertEquals("10", gain.getText().toString());
        ((SwitchButton) alert.findViewById(R.id.sb_max_gains)).setChecked(true);
        alert.findViewById(R.id.btn_ok).performClick();
        tab.resume().get().findViewById(R.id.btn_search).performClick(); // back, then ✓ leaves edit mode
        // One AlertEntity of type 0 with limit1 10 is stored for the stock, and the stock's alarm
        // flag becomes 1.
        List<AlertEntity> alerts = MarketApp.getDb().findAll(Selector.from(AlertEntity.class).where("qcode", "=", qcode));
        assertEquals(1, alerts.size());
        assertEquals(0, alerts.get(0).getType());
        assertEquals(10f, alerts.get(0).getLimit1(), 0f);
        assertEquals(1, stock(qcode).getAlarm());

        // A new alert screen built from the same intent must show the stored alert as a checked
        // switch; turning it off and confirming deletes every alert for the qcode and sets alarm
        // back to 0.
        alert = Robolectric.buildActivity(WarningSettingActivity.class, alert.getIntent()).setup().get();
        SwitchButton on = (SwitchButton) alert.findViewById(R.id.sb_max_gains);
        assertTrue(on.isChecked());
        on.setChecked(false);
        alert.findViewById(R.id.btn_ok).performClick();
        assertNull(MarketApp.getDb().findFirst(Selector.from(AlertEntity.class).where("qcode", "=", qcode)));
        assertEquals(0, stock(qcode).getAlarm());
    }

    @Test
    public void settingsSwitchesSendAndStore() throws Exception {
        // from_widget opens the setting tab, where the switches are.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("from_widget", true)).setup().get();
        SwitchButton sync = (SwitchButton) main.findViewById(R.id.update_switch);
        // The sync switch's start state is read rather than assumed; one click flips it and must
        // send STOP_SERVICE when it was on and START_SERVICE when it was off.
        boolean wasOn = sync.isChecked();
        sync.performClick();
        assertEquals(!wasOn, AppSettings.getInstance().isSyncEnabled());
        assertEquals(wasOn ? "com.fendarex.market.STOP_SERVICE" : "com.fendarex.market.START_SERVICE", lastBroadcast(main));
        SwitchButton notification = (SwitchButton) main.findViewById(R.id.not_switch);
        // Switching notifications on and then off makes the hide broadcast the last one, whatever
        // the start state was.
        notification.setChecked(true);
        notification.setChecked(false);
        assertEquals("com.fendarex.market.hide_notf", lastBroadcast(main));
        assertFalse(AppSettings.getInstance().isNotificationEnabled());
        SwitchButton lock = (SwitchButton) main.findViewById(R.id.lock_switch);
        // The lock switch shows the lock configuration layout when on and removes it with GONE
        // when off.
        lock.setChecked(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_lock_config).getVisibility());
        lock.setChecked(false);
        assertEquals(View.GONE, main.findViewById(R.id.layout_lock_config).getVisibility());

        // The frequency row opens a list dialog; choosing item 1 must store values[1] of
        // pref_sync_frequency_values and show titles[1] of pref_sync_frequency_titles.
        main.findViewById(R.id.freq_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        int[] values = main.getResources().getIntArray(R.array.pref_sync_frequency_values);
        assertEquals(values[1], AppSettings.getInstance().getSyncFrequency());
        assertEquals(main.getResources().getStringArray(R.array.pref_sync_frequency_titles)[1],
                text(main.getWindow().getDecorView(), R.id.frequency_txt));
    }

    @Test
    public void lockSettingsAreReadBackOnNextOpening() {
        LockConfigActivity lock = Robolectric.setupActivity(LockConfigActivity.class);
        // Each switch's start state is recorded and then flipped with a click, so the second
        // opening must show every switch inverted.
        int[] switches = {R.id.time_switch, R.id.quota_switch, R.id.usdcny_switch, R.id.hfgc_switch};
        boolean[] was = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            was[i] = ((SwitchButton) lock.findViewById(switches[i])).isChecked();
            lock.findViewById(switches[i]).performClick();
        }
        lock.findViewById(R.id.rd_center).performClick();
        // Choosing rd_center stores lock gravity 1, which the second opening must show as
        // rd_center checked.
        assertEquals(1, AppSettings.getInstance().getLockGravity());

        lock = Robolectric.setupActivity(LockConfigActivity.class);
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!was[i], ((SwitchButton) lock.findViewById(switches[i])).isChecked());
        }
        assertTrue(((RadioButton) lock.findViewById(R.id.rd_center)).isChecked());
    }

    /** The custom tab's bell in edit mode opens the alert settings of that row's stock. */
    private static WarningSettingActivity openAlertSettings(MainActivity main) throws Exception {
        // iv_edit switches the custom tab into edit mode; idle lets the edit list lay out its rows
        // before getChildAt(0) is read.
        main.findViewById(R.id.iv_edit).performClick();
        idle();
        ListView edit = (ListView) main.findViewById(R.id.dslvList);
        CustomStock first = (CustomStock) edit.getItemAtPosition(0);
        // The bell of the first row must start WarningSettingActivity with that row's qcode.
        edit.getChildAt(0).findViewById(R.id.btn_warn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(first.getQcode(), intent.getStringExtra("qcode"));
        final WarningSettingActivity alert = Robolectric.buildActivity(WarningSettingActivity.class, intent).setup().get();
        // tv_price fills once the quote has loaded, so the screen is returned only after its data
        // has arrived.
        waitFor(() -> !text(alert.getWindow().getDecorView(), R.id.tv_price).isEmpty());
        assertEquals(first.getName(), text(alert.getWindow().getDecorView(), R.id.tv_name));
        return alert;
    }

    /** The main screen after the service's first fetch, as its start and the widget's refresh run it. */
    private static MainActivity refreshedMain() throws Exception {
        // MainActivity starts MarketService when it is created; Robolectric only records that
        // intent, so the test adds sysdata true and runs the service itself.
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent service = shadowOf(main).getNextStartedService();
        Robolectric.buildService(MarketService.class, service.putExtra("sysdata", true)).create()
                .startCommand(0, 1);
        // Child counts of 7 and 4 mean both lists have bound their rows from the fetched data.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.stock_list)).getChildCount() == 7
                && ((RecyclerView) main.findViewById(R.id.quota_list)).getChildCount() == 4);
        return main;
    }

    private static void choose(ListView results, String code) {
        // getChildAt returns null for positions without a laid-out row, so only visible rows are
        // matched; the row is clicked with its own view and position, and a missing code fails the
        // test.
        for (int i = 0; i < results.getCount(); i++) {
            if (results.getChildAt(i) != null && code.equals(text(results.getChildAt(i), R.id.stockCode1))) {
                results.performItemClick(results.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + code);
    }

    private static CustomStock stock(String qcode) throws Exception {
        return MarketApp.getDb().findFirst(Selector.from(CustomStock.class).where("qcode", "=", qcode));
    }

    /**
     * Idles first so pending fragment transactions are committed; exactly the tagged fragment must
     * exist and be visible, the others absent or hidden, and only its radio checked, e.g. tag
     * custom expects button index 1.
     */
    private static void assertShown(MainActivity main, String tag) {
        idle();
        for (String t : new String[] {"news", "custom", "setting"}) {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(t);
            assertTrue(t, t.equals(tag) ? f != null && !f.isHidden() : f == null || f.isHidden());
        }
        int[] buttons = {R.id.btn_news, R.id.btn_custom, R.id.btn_setting};
        int checked = tag.equals("news") ? 0 : tag.equals("custom") ? 1 : 2;
        for (int i = 0; i < 3; i++) {
            assertEquals(i == checked, ((RadioButton) main.findViewById(buttons[i])).isChecked());
        }
    }

    /**
     * Keeps the manager's order, which the chart loop and the checks after recreate rely on.
     */
    private static List<Fragment> fragments(StockDetailActivity detail, Class<?> type) {
        List<Fragment> found = new java.util.ArrayList<Fragment>();
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found.add(f);
            }
        }
        return found;
    }

    /**
     * Returns the inner scroll list of the first fragment of the given type; it throws
     * IndexOutOfBoundsException if that page was never created.
     */
    private static ListView pageList(StockDetailActivity detail, Class<?> type) {
        return (ListView) fragments(detail, type).get(0).getView().findViewById(R.id.id_stickynavlayout_innerscrollview);
    }

    /**
     * Returns the action of the last broadcast the application sent; it throws if none was sent.
     */
    private static String lastBroadcast(Activity activity) {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Advances the paused main looper's clock by 50 ms, running tasks that are posted or become
     * due within that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs up to 200 rounds of idle, check, then a 50 ms sleep, about 10 seconds of real time; the
     * condition runs on the test thread after each idle, and the helper throws "timed out" if it
     * never holds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
