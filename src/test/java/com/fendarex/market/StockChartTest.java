/*
 * Opens the stock detail screen for sh600000 against MarketDataServer, switches to the day chart
 * and checks its candle count, moving-average and MACD labels, the index switch and the x zoom,
 * together with the MobclickAgent events the switch and the zoom record. Chart data arrives after
 * setup, so the test polls the main looper until the chart has data before it reads anything.
 */
package com.fendarex.market;

import static org.junit.Assert.assertEquals;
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
     * The day chart of 600000 from stubs/data: bars/600000.csv (65 days) and the quote of
     * 2024-03-15 (close 7.10), 66 rows. Worked out by hand from those closes: MA5 = 7.146,
     * MA10 = 7.144; with EMA12 and EMA26 from the oldest close and DEA over 9, the newest
     * DIF = -0.0878, DEA = -0.0837, MACD = 2 * (DIF - DEA) = -0.0082. The 66 rows give 57 MA10
     * averages, all within the 60 newest bars.
     */
    @Test
    public void dayChartDrawsBarsAndIndexTapShowsMacd() throws Exception {
        MarketDataServer.startOnce();
        Intent intent = new Intent().putExtra("qcode", "sh600000");
        StockDetailActivity activity = Robolectric.buildActivity(StockDetailActivity.class, intent)
                .setup().get();

        // Events already recorded are skipped, so get(seen) is the first event the chart switch
        // adds.
        int seen = MobclickAgent.getEvents().size();
        ((RadioGroup) activity.findViewById(R.id.rg_chart)).check(R.id.radio_dk);
        assertEquals("mk_change_chart", MobclickAgent.getEvents().get(seen));

        // The test takes the second StockChartFragment view, in the manager's order, as the day
        // chart.
        View day = chartViews(activity).get(1);
        CombinedChart mainChart = (CombinedChart) day.findViewById(R.id.cc);
        // Polls up to 200 times with 50 ms sleeps; a chart that never gets data fails below on
        // null.
        for (int i = 0; i < 200 && mainChart.getData() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(60, candles(mainChart));
        // The labels keep two decimals: 7.146 shows as 7.15 and 7.144 as 7.14.
        assertEquals("7.15", text(day, R.id.tv_ma_param1));
        assertEquals("7.14", text(day, R.id.tv_ma_param2));
        // The test reads data set 2 as the MA10 line.
        assertEquals(57, mainChart.getData().getDataSets().get(2).getEntries().size());

        day.findViewById(R.id.ll_index).performClick();
        assertEquals("MACD", text(day, R.id.tv_index));
        // The index labels keep three decimals: -0.0878 shows as -0.088, -0.0837 as -0.084 and
        // -0.0082 as -0.008.
        assertEquals("-0.088", text(day, R.id.tv_index_param1));
        assertEquals("-0.084", text(day, R.id.tv_index_param2));
        assertEquals("-0.008", text(day, R.id.tv_index_param3));

        seen = MobclickAgent.getEvents().size();
        day.findViewById(R.id.iv_zoom_in_x).performClick();
        // One zoom-in step halves the shown candles, from 60 to 30.
        assertEquals(30, candles(mainChart));
        assertEquals("mk_change_klint_zoom", MobclickAgent.getEvents().get(seen));
    }

    /**
     * Views in the order the fragment manager lists them; a fragment without a view adds null.
     */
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
