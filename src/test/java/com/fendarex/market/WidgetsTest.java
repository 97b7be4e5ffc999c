/*
 * Drives two custom widgets with raw touch events under Robolectric: the StockKeyboard typing into
 * the search box, with its mode key reaching SearchActivity, and the DragSortListView of the
 * custom list in edit mode, where a long press and drag reorders rows and a fast swipe removes
 * one, checked against the CustomStock rows in the database. The list test sends its touches
 * through the window's decor view and lets time pass with idle, so that long-press timeouts and
 * list animations run.
 */
package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendarex.market.activity.MainActivity;
import com.fendarex.market.activity.SearchActivity;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.widget.StockKeyboard;
import com.fendarex.market.widget.dslv.DragSortListView;
import com.lidroid.xutils.db.sqlite.Selector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void keyboardTypesIntoSearchAndModeKeyReachesActivity() {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        EditText input = (EditText) activity.findViewById(R.id.stockSearch);
        StockKeyboard keyboard = (StockKeyboard) activity.findViewById(R.id.keyboardView);
        TextView empty = (TextView) activity.findViewById(R.id.findNothing);
        // A touch on the input brings up the stock keyboard.
        touch(input, MotionEvent.ACTION_DOWN, 5, 5, SystemClock.uptimeMillis());
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // 6, 0 and 1 type 601, 删除 deletes the 1, and the last 0 gives 600.
        for (String label : new String[] {"6", "0", "1", "删除", "0"}) {
            tapKey(keyboard, label);
        }
        assertEquals("600", input.getText().toString());
        // Made visible by hand, so its hiding shows the ABC key reached the activity.
        empty.setVisibility(View.VISIBLE);
        tapKey(keyboard, "ABC");
        assertEquals(View.GONE, empty.getVisibility());
        tapKey(keyboard, "Q");
        // After the mode key, Q types as a lowercase q.
        assertEquals("600q", input.getText().toString());
    }

    @Test
    public void editModeDropReordersAndFlingRemoves() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getSupportFragmentManager().findFragmentByTag("custom").getView();
        // iv_edit switches the custom list into edit mode; idle lets the switch finish.
        root.findViewById(R.id.iv_edit).performClick();
        idle(100);
        DragSortListView list = (DragSortListView) root.findViewById(R.id.dslvList);
        List<String> before = codes(list);
        assertTrue(before.size() >= 3);

        // long press the first row, drag it below the second and let go
        View row0 = list.getChildAt(0);
        // A third of the way across and half way down the first row.
        int x = row0.getWidth() / 3;
        int y = row0.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        touch(activity, list, MotionEvent.ACTION_DOWN, x, y, down);
        // A second of held touch passes the platform's long-press timeout, which starts the drag.
        idle(1000);
        for (int step = 1; step <= 6; step++) {
            // Six moves of a quarter row each end 1.5 rows lower: with 100 pixel rows the touch
            // goes from y 50 to y 200, into the second row's place.
            touch(activity, list, MotionEvent.ACTION_MOVE, x, y + step * row0.getHeight() / 4, down);
            idle(20);
        }
        touch(activity, list, MotionEvent.ACTION_UP, x, y + 6 * row0.getHeight() / 4, down);
        idle(1000);
        List<String> dropped = codes(list);
        // The drop swaps the first two rows.
        assertEquals(before.get(1), dropped.get(0));
        assertEquals(before.get(0), dropped.get(1));

        // a quick swipe to the right removes the second row
        View row1 = list.getChildAt(1);
        // The middle of the row that now holds before.get(0).
        y = row1.getTop() + row1.getHeight() / 2;
        down = SystemClock.uptimeMillis();
        touch(activity, list, MotionEvent.ACTION_DOWN, x, y, down);
        // Five moves of a tenth of the list width, 10 ms apart, make the swipe fast enough to
        // count as a fling.
        for (int step = 1; step <= 5; step++) {
            idle(10);
            touch(activity, list, MotionEvent.ACTION_MOVE, x + step * list.getWidth() / 10, y, down);
        }
        idle(10);
        touch(activity, list, MotionEvent.ACTION_UP, x + list.getWidth() / 2, y, down);
        idle(1000);
        // The removal is read back from the database, not from the adapter.
        List<String> stored = new ArrayList<String>();
        for (CustomStock stock : MarketApp.getDb().findAll(Selector.from(CustomStock.class))) {
            stored.add(stock.getCode());
        }
        assertEquals(before.size() - 1, stored.size());
        assertFalse(stored.contains(before.get(0)));

        // leaving edit mode keeps the new order
        root.findViewById(R.id.btn_search).performClick();
        idle(100);
        List<CustomStock> ordered = MarketApp.getDb().findAll(
                Selector.from(CustomStock.class).orderBy("status"));
        assertEquals(before.get(1), ordered.get(0).getCode());
        assertEquals(before.get(2), ordered.get(1).getCode());
    }

    private static List<String> codes(DragSortListView list) {
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < list.getInputAdapter().getCount(); i++) {
            codes.add(((CustomStock) list.getInputAdapter().getItem(i)).getCode());
        }
        return codes;
    }

    private static void tapKey(StockKeyboard keyboard, String label) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (label.contentEquals(key.label)) {
                // Key coordinates are relative to the keyboard's content, so the padding is added
                // to hit the key's centre.
                int x = keyboard.getPaddingLeft() + key.x + key.width / 2;
                int y = keyboard.getPaddingTop() + key.y + key.height / 2;
                long down = SystemClock.uptimeMillis();
                touch(keyboard, MotionEvent.ACTION_DOWN, x, y, down);
                // Down and up share one down time and place, a tap with no move.
                touch(keyboard, MotionEvent.ACTION_UP, x, y, down);
                return;
            }
        }
        // A missing label fails at once rather than typing nothing.
        throw new AssertionError("no key " + label);
    }

    private static void touch(View view, int action, int x, int y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled once dispatched, as nothing keeps the event.
        event.recycle();
    }

    /** A touch at (x, y) inside the view, sent to the window as the screen sends it. */
    private static void touch(Activity activity, View view, int action, int x, int y, long down) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window coordinates are the view's location plus the offset, so the decor view routes the
        // touch down through every parent as a screen touch would.
        touch(activity.getWindow().getDecorView(), action, location[0] + x, location[1] + y, down);
    }

    /** Lets time pass in 5 ms steps; the list's animations post themselves again at once. */
    private static void idle(long millis) {
        // Each step advances the clock and runs at most 20 ready tasks, so self-posting animations
        // cannot keep the loop from ending; idle(1000) is 200 steps.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < millis; t += 5) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            for (int n = 0; n < 20 && !looper.isIdle(); n++) {
                looper.runOneTask();
            }
        }
    }
}
