/*
 * Drives the app's screens under Robolectric against the MarketDataServer started in setUp: the
 * settings rows and the screens they start, the update check, feedback, display settings stored in
 * the database, feed choice on the news tab, feed loading and retry, and the stock detail pages.
 * Robolectric only records the activities the app starts, so each test reads the started Intent
 * and builds the next activity from it. Results that arrive after setup are awaited with waitFor,
 * which runs main-looper tasks between polls. Tests that rewrite files under stubs/data restore
 * them in finally, since other tests expect the shipped contents.
 */
package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendarex.market.activity.AboutActivity;
import com.fendarex.market.activity.DisplayConfigActivity;
import com.fendarex.market.activity.FeedBackActivity;
import com.fendarex.market.activity.HelpActivity;
import com.fendarex.market.activity.HotNewsDetailActivity;
import com.fendarex.market.activity.MainActivity;
import com.fendarex.market.activity.StockDetailActivity;
import com.fendarex.market.activity.WebViewActivity;
import com.fendarex.market.entity.HotNews;
import com.fendarex.market.entity.SynUnit;
import com.fendarex.market.fragment.HotNewsFragment;
import com.fendarex.market.fragment.StockNewsFragment;
import com.fendarex.market.fragment.StockNewsFragment2;
import com.fendarex.market.fragment.StockNoticeFragment;
import com.fendarex.market.fragment.StockWebFragment;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.FeedReader;
import com.fendarex.market.widget.SwitchButton;
import com.lidroid.xutils.db.sqlite.Selector;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketDataServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Every test here reads from MarketDataServer, so it is started before each one.
        MarketDataServer.startOnce();
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("from_widget", true)).setup().get();
        // Runs the tasks that setup posted to the main looper, so views filled in by posted work
        // are ready before the clicks.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.btn_about_us).performClick();
        // Building AboutActivity from getNextStartedActivity takes the recorded Intent off the
        // queue and shows the screen, whose version text must hold BuildConfig.VERSION_NAME.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(text(about.findViewById(R.id.tv_version)).contains(BuildConfig.VERSION_NAME));

        main.findViewById(R.id.btn_help).performClick();
        // getNextStartedActivity returns the oldest Intent not yet read, so each check sees the
        // Intent of the click just before it; the About Intent was already taken above.
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_back).performClick();
        assertEquals(FeedBackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_info_setting).performClick();
        assertEquals(DisplayConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_update).performClick();
        // With the shipped update.txt the check finds nothing newer and shows the up-to-date
        // toast.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateRowAndCheckShowANewerPublishedVersion() throws Exception {
        Path published = Paths.get("stubs/data/update.txt");
        String shipped = Files.readString(published);
        // A code one above the build's makes the published version newer: with VERSION_CODE 12 the
        // file reads "13 v2.3", and the app's new-version text ends in v2.3.
        Files.writeString(published, (BuildConfig.VERSION_CODE + 1) + " v2.3");
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra("from_widget", true)).setup().get();
            // The version row is filled in after setup by work the test cannot join, so it is
            // polled.
            waitFor(() -> text(main.findViewById(R.id.versoin_txt)).equals("发现新版本v2.3"));
            main.findViewById(R.id.btn_update).performClick();
            // The row click then shows the same new-version text as a toast instead of the
            // up-to-date one.
            assertEquals("发现新版本v2.3", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even when an assertion fails, since settingsRowsOpenTheirScreens expects
            // the shipped file to report no update.
            Files.writeString(published, shipped);
        }
    }

    @Test
    public void feedbackRefusesEmptyTextAndSendsText() {
        FeedBackActivity activity = Robolectric.setupActivity(FeedBackActivity.class);
        // The count before the first click, so the empty send can be shown to add nothing.
        int sent = FeedbackAgent.getFeedbacks().size();
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.text_feedback_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, FeedbackAgent.getFeedbacks().size());
        // An empty send leaves the screen open; the sent text below finishes it.
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_feedback)).setText("行情刷新太慢");
        activity.findViewById(R.id.btn_send).performClick();
        List<String> texts = FeedbackAgent.getFeedbacks();
        // The newest recorded feedback must be the typed text.
        assertEquals("行情刷新太慢", texts.get(texts.size() - 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void displaySettingsRewriteUnitRows() throws Exception {
        ActivityController<DisplayConfigActivity> controller = Robolectric.buildActivity(DisplayConfigActivity.class).setup();
        DisplayConfigActivity activity = controller.get();
        RadioGroup quota = (RadioGroup) activity.findViewById(R.id.rg_quota);
        // The second radio button stands for quota index 1.
        quota.getChildAt(1).performClick();
        assertEquals(1, AppSettings.getInstance().getQuotaIndex());
        // Entry 1 of pref_quota_list_values is a comma-separated code list; the type 5 SynUnit
        // rows must hold exactly these codes in the same order, so a stale or duplicated row fails
        // the comparison.
        String[] codes = activity.getResources().getStringArray(R.array.pref_quota_list_values)[1].split(",");
        List<String> stored = new ArrayList<String>();
        for (SynUnit unit : MarketApp.getDb().<SynUnit>findAll(Selector.from(SynUnit.class).where("type", "=", 5))) {
            stored.add(unit.getCode());
        }
        assertEquals(Arrays.asList(codes), stored);

        SwitchButton gold = (SwitchButton) activity.findViewById(R.id.hfgc_switch);
        // The switch starts on; turning it off must clear the setting and delete every type 4 row,
        // and turning it on again must store exactly one.
        assertTrue(gold.isChecked());
        gold.performClick();
        assertFalse(AppSettings.getInstance().isShowGold());
        assertEquals(0, MarketApp.getDb().count(Selector.from(SynUnit.class).where("type", "=", 4)));
        gold.performClick();
        assertEquals(1, MarketApp.getDb().count(Selector.from(SynUnit.class).where("type", "=", 4)));

        // Pausing the screen sends the update.config broadcast; only the last broadcast sent is
        // checked.
        controller.pause();
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals("com.fendarex.market.update.config", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void choosingAFeedReloadsTheNewsTabs() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView rssList = (ListView) main.findViewById(R.id.lv_rss_list);
        // One list row per feed name from FeedReader.
        assertEquals(FeedReader.getFeedNames(main).size(), rssList.getAdapter().getCount());
        main.findViewById(R.id.btn_news).performClick();
        // Before any choice, the news tab shows the feed at index 0.
        assertShownTab(main, FeedReader.getFeedItems(main, 0));

        // The phone is turned on the news tab: the activity and its fragments are made again.
        main = controller.recreate().get();
        // The feed list of the recreated activity; choosing its row 1 must rebuild the news pages
        // from feed 1.
        rssList = (ListView) main.findViewById(R.id.lv_rss_list);
        rssList.performItemClick(null, 1, 1);
        assertShownTab(main, FeedReader.getFeedItems(main, 1));
        // A new MainActivity shows feed 1 too, so the choice outlives the activity that made it.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        again.findViewById(R.id.btn_news).performClick();
        assertShownTab(again, FeedReader.getFeedItems(again, 1));

        // Clicking row 1 must start the detail screen with that row's url extra, which its WebView
        // then loads.
        ListView news = shownNewsList(main);
        news.performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(((HotNews) news.getItemAtPosition(1)).getUrl(), open.getStringExtra("url"));
        HotNewsDetailActivity page = Robolectric.buildActivity(HotNewsDetailActivity.class, open).setup().get();
        assertEquals(open.getStringExtra("url"), shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void unreadableFeedShowsRetryAndRetryListsItems() throws Exception {
        File feed = File.createTempFile("feed", ".xml");
        // Creating and then deleting the temp file gives a path with no file behind it, so the
        // first load of the feed fails.
        feed.delete();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HotNewsFragment tab = HotNewsFragment.newInstance(feed.toURI().toString());
        // Added hidden and shown in a second transaction, so loading starts only from the show.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).hide(tab).commitNow();
        host.getSupportFragmentManager().beginTransaction().show(tab).commitNow();
        // The retry button becomes visible once the failed load has ended.
        final View retry = tab.getView().findViewById(R.id.btn_retry);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return retry.getVisibility() == View.VISIBLE;
            }
        });

        // A minimal RSS 2.0 channel with one item, whose title String.format fills in.
        String rss = "<rss version=\"2.0\"><channel><title>t</title><link>http://a/</link><description>d</description>"
                + "<item><title>%s</title><link>http://a/1</link></item></channel></rss>";
        Files.writeString(feed.toPath(), String.format(rss, "要闻"));
        retry.performClick();
        final ListView list = (ListView) tab.getView().findViewById(R.id.news_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // More than one row means the header plus at least the one item.
                return list.getAdapter().getCount() > 1;
            }
        });
        assertEquals("要闻", ((HotNews) list.getItemAtPosition(1)).getTitle());

        // A failed pull ends and shows retry, so the pull after it lists the feed again.
        feed.delete();
        // This pull goes through the list's own touch handling, not the retry button.
        pull(list);
        waitFor(retry::isShown);
        Files.writeString(feed.toPath(), String.format(rss, "快讯"));
        pull(list);
        // The new title in row 1 shows the second pull read the rewritten file and replaced the
        // old item.
        waitFor(() -> "快讯".equals(((HotNews) list.getItemAtPosition(1)).getTitle()));
        // writeString made the file again, so it is deleted at the end.
        feed.delete();
    }

    @Test
    public void firstDetailPageLoadsAndResearchRowOpensPage() throws Exception {
        final StockDetailActivity detail = Robolectric.buildActivity(StockDetailActivity.class,
                new Intent().putExtra("qcode", "sh600000")).setup().get();
        final ListView newsList = pageList(detail, StockNewsFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return newsList.getAdapter().getCount() > 0;
            }
        });
        // The notice page is never shown here, so it stays empty while the news page has loaded.
        assertEquals(0, pageList(detail, StockNoticeFragment.class).getAdapter().getCount());

        ((RadioGroup) detail.findViewById(R.id.id_stickynavlayout_indicator)).check(R.id.radio_research);
        // Checking radio_research shows the research page; its row 0 must open a WebViewActivity
        // titled 研报内容 that loads the Intent's url.
        final ListView research = pageList(detail, StockNewsFragment2.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return research.getAdapter().getCount() > 0;
            }
        });
        research.performItemClick(null, 0, 0);
        Intent open = shadowOf(detail).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals("研报内容", text(page.findViewById(R.id.tv_title)));
        assertEquals(open.getStringExtra("url"), shadowOf(((android.webkit.WebView) page.findViewById(R.id.web_view))).getLastLoadedUrl());

        // An overview page without the client download link shows.
        Path overview = Paths.get("stubs/data/web/companyn.html");
        String shipped = Files.readString(overview);
        // The regex removes each line from an <a class="gpkh"> to its end, newline included; the
        // overview WebView must still become visible without that link.
        Files.writeString(overview, shipped.replaceAll("<a class=\"gpkh\".*\n", ""));
        try {
            ((RadioGroup) detail.findViewById(R.id.id_stickynavlayout_indicator)).check(R.id.radio_overview);
            final View web = pageView(detail, StockWebFragment.class, R.id.web_view);
            waitFor(() -> web.getVisibility() == View.VISIBLE);
        } finally {
            // Restored even on failure, so later runs read the shipped page.
            Files.writeString(overview, shipped);
        }
    }

    /** The news tab holds one page per item of the chosen feed; the shown first one lists its items, the hidden ones load nothing. */
    private void assertShownTab(final MainActivity main, List<?> items) throws Exception {
        // Each feed item is a JDOM element whose url attribute names the feed that page loads.
        String url = ((org.jdom.Element) items.get(0)).getAttributeValue("url");
        // The expected rows come straight from FeedReader, not from the screen, and must not be
        // empty or the title checks below prove nothing.
        final List<HotNews> expected = FeedReader.fetchHotNews(main, url);
        assertFalse(expected.isEmpty());
        // shownNewsList is null until a page is visible with its view, so null is checked first;
        // with 3 expected items the wait ends at 4 rows, the header plus 3.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = shownNewsList(main);
                return list != null && list.getAdapter().getCount() > expected.size();
            }
        });
        ListView list = shownNewsList(main);
        for (int i = 0; i < expected.size(); i++) {
            // Row 0 is the list's refresh header.
            assertEquals(expected.get(i).getTitle(), ((HotNews) list.getItemAtPosition(i + 1)).getTitle());
        }
        // One child page per feed item, held by the child fragment manager of the fragment tagged
        // news.
        List<Fragment> pages = main.getSupportFragmentManager().findFragmentByTag("news").getChildFragmentManager().getFragments();
        assertEquals(items.size(), pages.size());
        int loaded = 0;
        for (Fragment f : pages) {
            ListView tab = (ListView) f.getView().findViewById(R.id.news_list);
            // A page counts as loaded when it holds more than its header row; exactly one, the
            // shown one, may have loaded.
            loaded += tab.getAdapter().getCount() > 1 ? 1 : 0;
        }
        assertEquals(1, loaded);
    }

    /** Pulls the list down past its refresh header and lets go. */
    private static void pull(View list) {
        // All three events share one time, so the drag is instant: from y 10 to y 400 at x 10, a
        // 390 pixel pull, with obtain taking down time, event time, action, x, y and meta state.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
    }

    private static ListView shownNewsList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("news").getChildFragmentManager().getFragments()) {
            // Only a visible HotNewsFragment that has a view counts; when none exists yet the
            // method returns null, which waitFor callers must allow for.
            if (f instanceof HotNewsFragment && !f.isHidden() && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.news_list);
            }
        }
        return null;
    }

    private static ListView pageList(StockDetailActivity detail, Class<?> type) {
        return (ListView) pageView(detail, type, R.id.id_stickynavlayout_innerscrollview);
    }

    /** The view of the first page of the type, the overview for StockWebFragment. */
    private static View pageView(StockDetailActivity detail, Class<?> type, int id) {
        // Only the first fragment of the type is used; none at all fails the test with the type's
        // name.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError(type.getName());
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds, running main-looper tasks before
     * each check so results posted from other threads reach the views; returns at the first true,
     * else fails with timed out.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
