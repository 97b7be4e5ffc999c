package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendarex.market.adapter.StockListAdapter;
import com.fendarex.market.entity.AlertEntity;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.PrefOldTable;
import com.fendarex.market.entity.PrefTable;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.entity.SynUnit;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The xUtils stand-in as the app uses it: its entities, its query, its injection. */
@RunWith(RobolectricTestRunner.class)
public class DbAndInjectTest {

    /** A quote response as MarketService gets it: four indices, then the custom stocks. */
    private static String quotes(String... stocks) {
        StringBuilder sb = new StringBuilder();
        for (String cid : Arrays.asList("sh000001", "sz399001", "sh000300", "sz399006")) sb.append(quote(cid));
        for (String cid : stocks) sb.append(quote(cid));
        return sb.toString();
    }

    private static String quote(String cid) {
        StringBuilder sb = new StringBuilder("var hq_str_").append(cid).append("=\"").append(cid);
        for (int i = 1; i < 32; i++) sb.append(',').append(i);
        return sb.append("\";\n").toString();
    }

    @Test
    public void quotesReplaceByCidAndListInStatusOrder() throws Exception {
        DbUtils db = MarketApp.getDb();
        db.saveOrUpdateAll(StockData.ArrayParser(quotes("sh600000", "sz000002", "sh601318")));
        // The user moved sh601318 to the top: the next response lists it first.
        db.saveOrUpdateAll(StockData.ArrayParser(quotes("sh601318", "sh600000", "sz000002")));

        assertEquals(7, db.count(StockData.class));
        StockListAdapter lockList = new StockListAdapter(RuntimeEnvironment.getApplication());
        assertEquals(3, lockList.getCount());
        assertEquals("sh601318", ((StockData) lockList.getItem(0)).getCid());
        assertEquals("sh600000", ((StockData) lockList.getItem(1)).getCid());
        assertEquals("sz000002", ((StockData) lockList.getItem(2)).getCid());
        assertEquals(3, db.count(Selector.from(StockData.class).where("type", "=", 0).and("status", "<>", 0)));
    }

    @Test
    public void autoIdsAreBoundAndSavedRowsReplaced() throws Exception {
        DbUtils db = MarketApp.getDb();
        AlertEntity alert = new AlertEntity();
        alert.setQcode("sh600000");
        alert.setLimit1(12.5f);
        db.saveOrUpdate(alert);
        assertTrue(alert.getId() > 0);
        alert.setLimit1(13f);
        db.saveOrUpdateAll(Arrays.asList(alert));
        List<AlertEntity> alerts = db.findAll(Selector.from(AlertEntity.class).where("qcode", "=", "sh600000"));
        assertEquals(1, alerts.size());
        assertEquals(alert.getId(), alerts.get(0).getId());
        assertEquals(13f, alerts.get(0).getLimit1(), 0);
        db.delete(alert);
        assertEquals(0, db.count(AlertEntity.class));

        CustomStock stock = new CustomStock("000002", "sz000002", "万科A");
        db.saveOrUpdate(stock);
        stock.setAlarm(1);
        db.saveOrUpdate(stock);
        Selector<CustomStock> byQcode = Selector.from(CustomStock.class).where("qcode", "=", "sz000002");
        assertEquals(1, db.count(byQcode));
        assertEquals(1, db.findFirst(byQcode).getAlarm());

        SynUnit unit = new SynUnit(2); // seeded as type 3
        unit.setCode("USDCNY");
        db.saveOrUpdate(unit);
        assertEquals(1, db.count(Selector.from(SynUnit.class).where("code", "=", "USDCNY")));
        assertNull(db.findFirst(Selector.from(SynUnit.class).where("type", "=", 3)));
        assertEquals("USDCNY", db.findFirst(Selector.from(SynUnit.class).where("type", "=", 2)).getCode());

        db.deleteAll(PrefTable.class);
        PrefTable pref = new PrefTable();
        db.saveOrUpdate(pref);
        pref.setSyncfrequency(60);
        db.saveOrUpdate(pref);
        assertEquals(1, db.count(PrefTable.class));
        assertEquals(60, db.findFirst(PrefTable.class).getSyncfrequency());

        db.dropTable(PrefOldTable.class);
        assertNull(db.findFirst(PrefOldTable.class));
        assertTrue(db.findAll(PrefOldTable.class).isEmpty());
    }

    public static class InjectActivity extends Activity {
        @ViewInject(1)
        private TextView title;
        String clicked = "";

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            TextView text = new TextView(this);
            text.setId(1);
            root.addView(text);
            ListView list = new ListView(this);
            list.setId(2);
            root.addView(list);
            setContentView(root);
            ViewUtils.inject(this);
        }

        @OnClick({1})
        private void onTitleClick(View view) {
            clicked += "title;";
        }

        @OnItemClick(2)
        private void onRowClick(AdapterView<?> parent, View view, int position, long id) {
            clicked += "row" + position;
        }
    }

    public static class InjectFragment extends Fragment {
        @ViewInject(3)
        private Button button;
        String clicked = "";

        @OnClick(3)
        private void onButtonClick(View view) {
            clicked = "button";
        }
    }

    @Test
    public void injectionBindsViewsAndPrivateHandlers() {
        InjectActivity activity = Robolectric.buildActivity(InjectActivity.class).setup().get();
        activity.title.performClick();
        ((ListView) activity.findViewById(2)).performItemClick(null, 4, 4);
        assertEquals("title;row4", activity.clicked);

        InjectFragment fragment = new InjectFragment();
        FrameLayout root = new FrameLayout(activity);
        Button button = new Button(activity);
        button.setId(3);
        root.addView(button);
        ViewUtils.inject(fragment, root);
        assertSame(button, fragment.button);
        button.performClick();
        assertEquals("button", fragment.clicked);
    }
}
