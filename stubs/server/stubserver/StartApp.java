/*
 * Boots the app under Robolectric from its launcher intent, then builds and starts by hand the
 * first service the app asked to start, because Robolectric only records that request. It then
 * idles the main looper until the widget-update broadcast appears, binds every adapter row itself
 * to read its texts, and draws the decor view into a bitmap for the screenshot.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendarex.market.MarketService;
import com.fendarex.market.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (stubs/start.sh), not a test: starts the market-data stand-in, boots the app
 * as a device would, waits for the service's first refresh, prints the custom tab's rows and
 * writes target/main-screen.png. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        MarketDataServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        System.out.println("launcher activity: " + main.getName());

        Intent started = shadowOf(app).getNextStartedService();
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
        System.out.println("service: " + serviceClass.getName());

        // The service tells the widget (and the custom tab) once the refresh is stored.
        long end = System.currentTimeMillis() + 60000;
        while (!refreshed(app)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no refresh from the market-data stand-in within 60 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("指数:");
        printRows(activity.findViewById(R.id.quota_list), R.id.tv_name, R.id.tv_price, R.id.tv_gain, R.id.tv_gains);
        System.out.println("自选股:");
        printRows(activity.findViewById(R.id.stock_list), R.id.stock_name, R.id.stock_code, R.id.stock_price,
                R.id.stock_gain, R.id.stock_gains, R.id.stock_price_h, R.id.stock_price_l);

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File file = new File("target/main-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static boolean refreshed(Application app) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (MarketService.WIDGET_UPDATE_ACTION.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Binds each row through the tab's own adapter and prints its texts. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void printRows(RecyclerView list, int... ids) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder row = new StringBuilder("  ");
            for (int id : ids) {
                row.append(((TextView) holder.itemView.findViewById(id)).getText()).append("  ");
            }
            System.out.println(row.toString().trim().isEmpty() ? "  (empty)" : row);
        }
    }
}
