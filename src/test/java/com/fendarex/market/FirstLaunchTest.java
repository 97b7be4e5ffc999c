/*
 * Runs the application's onCreate twice against a database and preferences reset to an older
 * layout. The first run must seed CustomStock and SynUnit rows and carry the PrefOldTable values
 * into AppSettings and a single PrefTable row. The second run must leave the user's edited list
 * alone. Both runs share the DbUtils returned by MarketApp.getDb() and the AppSettings singleton,
 * so the second half depends on the rows the first half left behind.
 */
package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.PrefOldTable;
import com.fendarex.market.entity.PrefTable;
import com.fendarex.market.entity.SynUnit;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.PrefsHelper;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    /**
     * Counts SynUnit rows whose type column equals the given value; the assertions call it once
     * per type, e.g. expecting 4 rows of type 5 after seeding.
     */
    private long units(DbUtils db, int type) throws Exception {
        return db.count(Selector.from(SynUnit.class).where("type", "=", type));
    }

    @Test
    public void firstLaunchSeedsOnceAndMigratesOldSettings() throws Exception {
        MarketApp app = (MarketApp) RuntimeEnvironment.getApplication();
        DbUtils db = MarketApp.getDb();
        // The device as an older version left it: its settings row in pref_data, nothing seeded.
        db.deleteAll(CustomStock.class);
        db.deleteAll(SynUnit.class);
        // PrefTable is dropped rather than emptied, so onCreate has to create it again; the later
        // count of exactly 1 shows that it writes one settings row.
        db.dropTable(PrefTable.class);
        // The first_LAUNCHER key is cleared together with the tables, which is the state in which
        // onCreate is expected to seed; commit writes synchronously, so onCreate sees the removal.
        app.getSharedPreferences(PrefsHelper.prefsFileName, Context.MODE_PRIVATE).edit()
                .remove("first_LAUNCHER").commit();
        PrefOldTable old = new PrefOldTable();
        old.setSyncfrequency(30);
        old.setShownotf(0);
        // The old table may be absent, so it is created before the single row holding sync
        // frequency 30 and shownotf 0 is saved.
        db.createTableIfNotExist(PrefOldTable.class);
        db.saveOrUpdate(old);

        // Calling onCreate directly repeats the application's start-up on the running Robolectric
        // application, over the same database.
        app.onCreate();

        assertEquals(7, db.count(CustomStock.class));
        assertEquals(1, units(db, 0));
        assertEquals(1, units(db, 1));
        assertEquals(1, units(db, 3));
        assertEquals(1, units(db, 4));
        assertEquals(4, units(db, 5));
        // The stock count from AppSettings agrees with the four type 5 units, and the old row's 30
        // and 0 come back as sync frequency 30 and notifications off.
        assertEquals(4, AppSettings.getInstance().getStockCount());
        assertEquals(30, AppSettings.getInstance().getSyncFrequency());
        assertFalse(AppSettings.getInstance().isNotificationEnabled());
        assertEquals(1, db.count(PrefTable.class));

        // The user clears the list and picks two indices; the next launch must not seed again.
        db.deleteAll(CustomStock.class);
        // Only type 5 units are replaced, so the user's picks become two rows while the seeded
        // units of types 0, 1, 3 and 4 stay.
        db.delete(SynUnit.class, WhereBuilder.b("type", "=", 5));
        for (String code : new String[] {"sh000001", "sz399006"}) {
            SynUnit unit = new SynUnit(5);
            unit.setCode(code);
            db.saveOrUpdate(unit);
        }
        // The second start finds CustomStock empty and adds nothing, and the stock count of 2
        // follows the two type 5 units written above rather than the seeded four.
        app.onCreate();

        assertEquals(0, db.count(CustomStock.class));
        assertEquals(2, AppSettings.getInstance().getStockCount());
    }
}
