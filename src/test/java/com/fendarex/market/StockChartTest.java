package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendarex.market.activity.StockDetailActivity;
import com.fendarex.market.fragment.StockChartFragment;
import com.github.mikephil.charting.charts.CombinedChart;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.MarketDataServer;

@RunWith(RobolectricTestRunner.class)
public class StockChartTest {

    /**
     * Day bars of the test stock: 69 flat at 10.00, then the newest closing at 11.00. By hand:
     * MA5 = (4 * 10 + 11) / 5 = 10.20, MA10 = 10.10, MA20 = 10.05; EMA12 = 10 + 2/13,
     * EMA26 = 10 + 2/27, DIF = 0.0798, DEA = DIF * 2/10 = 0.0160, MACD = 2 * (DIF - DEA) = 0.128.
     */
    @Test
    public void dayChartDrawsBarsAndIndexTapShowsMacd() throws Exception {
        // TODO: known bars through the market-data stand-in
        MarketDataServer.startOnce();
        Intent intent = new Intent().putExtra("qcode", "sh" + CODE);
        StockDetailActivity activity = Robolectric.buildActivity(StockDetailActivity.class, intent)
                .setup().get();

        ((RadioGroup) activity.findViewById(R.id.rg_chart)).check(R.id.radio_dk);
        assertTrue(MobclickAgent.getEvents().contains("mk_change_chart"));

        View day = chartViews(activity).get(1);
        CombinedChart mainChart = (CombinedChart) day.findViewById(R.id.cc);
        for (int i = 0; i < 200 && mainChart.getData() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(60, candles(mainChart));
        assertEquals("10.20", text(day, R.id.tv_ma_param1));
        assertEquals("10.10", text(day, R.id.tv_ma_param2));
        assertEquals("10.05", text(day, R.id.tv_ma_param3));

        day.findViewById(R.id.ll_index).performClick();
        assertEquals("MACD", text(day, R.id.tv_index));
        assertEquals("0.08", text(day, R.id.tv_index_param1));
        assertEquals("0.016", text(day, R.id.tv_index_param2));
        assertEquals("0.128", text(day, R.id.tv_index_param3));

        day.findViewById(R.id.iv_zoom_in_x).performClick();
        assertEquals(30, candles(mainChart));
        assertTrue(MobclickAgent.getEvents().contains("mk_change_klint_zoom"));
    }

    private static List<View> chartViews(StockDetailActivity activity) {
        List<View> views = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StockChartFragment) {
                views.add(f.getView());
            }
        }
        return views;
    }

    private static int candles(CombinedChart chart) {
        return chart.getData().getCandleData().getDataSets().get(0).getEntries().size();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
