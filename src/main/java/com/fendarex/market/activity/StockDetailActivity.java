/*
 * Shows one security's detail screen: a quote header read from the local database, four chart
 * fragments stacked in one container and five content pages stacked in another. Each set is
 * switched by its own RadioGroup through hide/show transactions. The qcode extra keys every
 * database lookup. Its tail after the first two characters (stockCode) forms the title and, as
 * code, the argument passed to the fragments. A broadcast with the action
 * "com.fendarex.market.update.widget" goes through the handler to loadStockData, which also runs
 * on each onResume together with the alarm icon refresh. With the quota extra set, the alarm
 * button is hidden and volume and amount are scaled.
 */
package com.fendarex.market.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendarex.market.MarketApp;
import com.fendarex.market.R;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.fragment.StockWebFragment;
import com.fendarex.market.fragment.StockChartFragment;
import com.fendarex.market.fragment.StickyNavChildFragment;
import com.fendarex.market.fragment.StockNewsFragment;
import com.fendarex.market.fragment.StockNoticeFragment;
import com.fendarex.market.fragment.StockNewsFragment2;
import com.fendarex.market.widget.StickyNavLayout;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * Both RadioGroups report to the one onCheckedChanged, and chart fragments call back through
 * StockChartFragment.OnFinishListener.
 */
public class StockDetailActivity extends FragmentActivity
        implements RadioGroup.OnCheckedChangeListener, StockChartFragment.OnFinishListener {

    @ViewInject(R.id.tv_title)
    protected TextView titleText;

    @ViewInject(R.id.btn_warning)
    protected ImageView warningButton;

    private TextView priceText;

    private TextView openText;

    private TextView pastText;

    private TextView maxText;

    private TextView minText;

    private TextView volumeText;

    private TextView amountText;

    private TextView gainsText;

    private RadioGroup indicatorGroup;

    private RadioGroup chartGroup = null;

    private StickyNavLayout stickyNavLayout;

    private String stockCode = null;

    private String qcode = null;

    private int upColor;

    private int downColor;

    private DbUtils dbUtils;

    private CustomStock customStock = null;

    private FragmentManager fragmentManager;

    /**
     * The order matters: indices 0 to 4 match radio_news, radio_notice, radio_research,
     * radio_overview and radio_finance in onCheckedChanged.
     */
    protected List<StickyNavChildFragment> pageFragments = new ArrayList<>();

    /**
     * Indices 0 to 3 match radio_min, radio_dk, radio_wk and radio_mk, and each fragment is built
     * with its own index as the first argument.
     */
    private List<Fragment> chartFragments = new ArrayList<>();

    /**
     * Read from the "quota" extra, with false as the default.
     */
    private boolean quota = false;

    /**
     * Handed to each page as it is shown, so the page can reach the StickyNavLayout. It returns
     * the field's current value, which onCreate sets before any page is shown.
     */
    private StickyNavChildFragment.StickyNavProvider stickyNavCallback
            = new StickyNavChildFragment.StickyNavProvider() {
        @Override
        public StickyNavLayout getStickyNavLayout() {
            return stickyNavLayout;
        }
    };

    /**
     * Created on the thread that builds the activity, so handleMessage runs there. The message
     * content is ignored: any message reloads the header from the database, and a DbException is
     * only printed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                loadStockData();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registered in onCreate for the widget update action and unregistered in onDestroy; it only
     * posts message 0 to the handler.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.sendEmptyMessage(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored after a recreate: a new set of charts and pages is added below.
        super.onCreate(null);
        setContentView(R.layout.activity_stock_detail);
        ViewUtils.inject(this);

        AnalyticsHelper.onEvent(this, "mk_to_stockdetail");

        dbUtils = MarketApp.getDb();

        chartGroup = (RadioGroup)findViewById(R.id.rg_chart);

        indicatorGroup = (RadioGroup) findViewById(R.id.id_stickynavlayout_indicator);
        indicatorGroup.setOnCheckedChangeListener(this);
        chartGroup.setOnCheckedChangeListener(this);

        stickyNavLayout = (StickyNavLayout)findViewById(R.id.sticky_nav_layout);

        // Both branches read the same two extras; the bundle path is taken whenever the intent
        // carries one.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            qcode = extras.getString("qcode");
            quota = extras.getBoolean("quota", false);
        } else {
            qcode = getIntent().getStringExtra("qcode");
            quota = getIntent().getBooleanExtra("quota", false);
        }
        // qcode must be non-null and at least two characters long; for example, "ab600000" gives
        // stockCode "600000".
        stockCode = qcode.substring(2);

        priceText = (TextView)findViewById(R.id.tv_price);
        openText = (TextView)findViewById(R.id.tv_open);
        pastText = (TextView)findViewById(R.id.tv_past);
        maxText = (TextView)findViewById(R.id.tv_max);
        minText = (TextView)findViewById(R.id.tv_min);
        volumeText = (TextView)findViewById(R.id.tv_volume);
        amountText = (TextView)findViewById(R.id.tv_amount);
        gainsText = (TextView)findViewById(R.id.tv_gains);

        // In quota mode the alarm button is removed from the layout.
        if (quota) {
            findViewById(R.id.btn_warning).setVisibility(View.GONE);
        }

        upColor = getResources().getColor(android.R.color.holo_red_light);
        downColor = getResources().getColor(android.R.color.holo_green_dark);

        // Only in quota mode is "000001" replaced by "1A0001" for the fragments. stockCode itself
        // keeps "000001", which loadStockData uses for its volume rule.
        String code = stockCode;
        if (quota && code.equals("000001")) {
            code = "1A0001";
        }

        fragmentManager = getSupportFragmentManager();
        // The first argument picks the variant within each fragment class; the two
        // StockWebFragment pages differ only by it.
        pageFragments.add(StockNewsFragment.newInstance(0, code));
        pageFragments.add(StockNoticeFragment.newInstance(0, code));
        pageFragments.add(StockNewsFragment2.newInstance(0, code));
        pageFragments.add(StockWebFragment.newInstance(1, code));
        pageFragments.add(StockWebFragment.newInstance(2, code));

        chartFragments.add(new StockChartFragment(0, code));
        chartFragments.add(new StockChartFragment(1, code));
        chartFragments.add(new StockChartFragment(2, code));
        chartFragments.add(new StockChartFragment(3, code));

        // All nine fragments are added in one transaction. That transaction commits before the
        // hide/show transactions below, so it is executed ahead of them.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i=0; i<pageFragments.size(); i++) {
            transaction.add(R.id.id_stickynavlayout_viewpager, pageFragments.get(i));
        }

        for (int i=0; i<chartFragments.size(); i++) {
            transaction.add(R.id.chart_layout, chartFragments.get(i));
        }
        transaction.commit();

        // Leaves only chart 0 and page 0 visible.
        showChartFragment(0);
        showPageFragment(0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fendarex.market.update.widget");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onLoadError(int type) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onResume(this);
        // Runs on every resume, so returning from WarningSettingActivity shows the new alarm state
        // and the latest stored quote.
        refreshWarningIcon();
        try {
            loadStockData();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Hides every page, then shows the one at index, all in one commit so that no two pages are
     * visible in between. index must be within 0..4, or get throws IndexOutOfBoundsException.
     */
    private void showPageFragment(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i=0; i<pageFragments.size(); i++) {
            if (pageFragments.get(i) != null) {
                transaction.hide(pageFragments.get(i));
            }
        }
        if (pageFragments.get(index) != null) {
            transaction.show(pageFragments.get(index));
            pageFragments.get(index).setStickyNavProvider(stickyNavCallback);
        }
        transaction.commit();
    }

    /**
     * Uses the same hide-all-then-show pattern for the charts; index must be within 0..3.
     */
    private void showChartFragment(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i=0; i<chartFragments.size(); i++) {
            if (chartFragments.get(i) != null) {
                transaction.hide(chartFragments.get(i));
            }
        }
        if (chartFragments.get(index) != null) {
            transaction.show(chartFragments.get(index));
        }
        transaction.commit();
    }


    /**
     * Fills the header from the first StockData row whose cid equals qcode; with no row, the views
     * keep their previous text. Prices are strings parsed with Float.valueOf, so a non-numeric
     * value throws NumberFormatException out of this method.
     */
    private void loadStockData() throws DbException {
        StockData stockData = dbUtils.findFirst(Selector.from(StockData.class).where("cid", "=", qcode));
        if (stockData != null) {
            titleText.setText(stockData.getName() + "(" + stockCode + ")");
            // Red unless the gains text starts with "-", in which case green; for example,
            // "-1.25%" turns green and "0.00" stays red.
            int color = upColor;
            if (stockData.getGains().startsWith("-")) {
                color = downColor;
            }
            // When the current price, getBuyOne and getSellOne are all zero, the price text keeps
            // its earlier color; otherwise it takes the gains color.
            if (Float.valueOf(stockData.getCurrentPrice()) == 0
                    && stockData.getBuyOne() == 0 && stockData.getSellOne() == 0) {
                priceText.setText(stockData.getCurrentPrice());
            } else {
                priceText.setText(stockData.getCurrentPrice());
                priceText.setTextColor(color);
            }
            gainsText.setText(stockData.getGains());
            gainsText.setTextColor(color);
            maxText.setText(stockData.getHighestPrice());
            // High and low are each colored against getPastPrice(): at or above it red, below it
            // green. For example, a low of 9.80 against a past price of 10.00 turns green.
            if (Float.valueOf(stockData.getHighestPrice()) >= Float.valueOf(stockData.getPastPrice())) {
                maxText.setTextColor(upColor);
            } else {
                maxText.setTextColor(downColor);
            }
            minText.setText(stockData.getLowestPrice());
            if (Float.valueOf(stockData.getLowestPrice()) >= Float.valueOf(stockData.getPastPrice())) {
                minText.setTextColor(upColor);
            } else {
                minText.setTextColor(downColor);
            }
            openText.setText(stockData.getOpenPrice());
            pastText.setText(stockData.getPastPrice());
            if (quota) {
                // index quotes: volume shown in 万, amount in 亿
                int wan = Integer.parseInt(stockData.getVolume()) / 100;
                if (!stockCode.equals("000001")) {
                    wan = wan / 100;
                }
                volumeText.setText(wan + "万");
                int am = Integer.parseInt(stockData.getAmount()) / 10000;
                amountText.setText(am + "亿");
            } else {
                // Outside quota mode, the stored values are shown as they are, with only unit
                // suffixes added.
                volumeText.setText(stockData.getVolume() + "手");
                amountText.setText(stockData.getAmount() + "万");
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // One listener serves both groups, told apart by reference; ids outside the listed cases
        // change nothing.
        if (chartGroup == radioGroup) {
            AnalyticsHelper.onEvent(this, "mk_change_chart");
            switch (checkedId) {
                case R.id.radio_min:
                    showChartFragment(0);
                    break;
                case R.id.radio_dk:
                    showChartFragment(1);
                    break;
                case R.id.radio_wk:
                    showChartFragment(2);
                    break;
                case R.id.radio_mk:
                    showChartFragment(3);
                    break;
            }
        } else if (indicatorGroup == radioGroup) {
            AnalyticsHelper.onEvent(this, "mk_change_content");
            switch (checkedId) {
                case R.id.radio_news:
                    showPageFragment(0);
                    break;
                case R.id.radio_notice:
                    showPageFragment(1);
                    break;
                case R.id.radio_research:
                    showPageFragment(2);
                    break;
                case R.id.radio_overview:
                    showPageFragment(3);
                    break;
                case R.id.radio_finance:
                    showPageFragment(4);
                    break;
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Reads the CustomStock for qcode and shows the red icon only when its alarm equals 1. On a
     * DbException the previous customStock is kept and decides the icon.
     */
    private void refreshWarningIcon() {
        try {
            customStock = dbUtils.findFirst(Selector.from(CustomStock.class).where("qcode", "=", qcode));
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (customStock == null || customStock.getAlarm() != 1) {
            warningButton.setImageResource(R.drawable.t_alert_selector);
        } else {
            warningButton.setImageResource(R.drawable.t_alert_red_selector);
        }
    }

    @OnClick(R.id.btn_warning)
    protected void onWarningClick(View view) {
        // WarningSettingActivity reads this qcode extra and closes at once if no CustomStock row
        // matches it.
        Intent intent = new Intent(this, WarningSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("qcode", qcode);
        this.startActivity(intent);
    }

    @OnClick(R.id.btn_back)
    protected void onBackClick(View view) {
        finish();
    }

    /**
     * Returns true on weekdays from 9:15 to 11:30 and from 13:00 to 15:59, local time;
     * Time.weekDay uses 0 for Sunday and 6 for Saturday. For example, 11:30 counts as open, while
     * 11:31 and 12:45 count as closed. From hour 13 to 15 only the hour is checked, so 15:40
     * counts as open.
     */
    private boolean isMarketOpen() {
        boolean isOpen = false;
        Time t = new Time();
        t.setToNow();
        int weekDay = t.weekDay;
        if (weekDay == 0 || weekDay == 6) { // 周末休市
            isOpen = false;
        } else {
            int hour = t.hour;
            if (hour >= 9 && hour <= 15) {
                if (hour == 12) {
                    isOpen = false;
                } else {
                    int minute = t.minute;

                    if (hour == 9 && minute < 15) {
                        isOpen = false;
                    } else if (hour == 11 && minute > 30) {
                        isOpen = false;
                    } else {
                        isOpen = true;
                    }
                }
            } else {
                isOpen = false;
            }
        }

        return isOpen;
    }
}
