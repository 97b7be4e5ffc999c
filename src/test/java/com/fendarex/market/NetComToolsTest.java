/*
 * Exercises NetComTools' string and JSON fetches against the MarketDataServer started in setUp.
 * The tests check the decoded content, that listeners run on the main looper's thread, and that an
 * unresolvable host reaches OnError. Results are delivered through Robolectric's paused main
 * looper, so each test polls with await, which keeps idling that looper until a result box fills.
 * The thread field is shared by both listener kinds and records who ran the latest OnReceive.
 */
package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendarex.market.net.JsonDataListener;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.net.StringDataListener;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubserver.MarketDataServer;

// The JDK's TLS client talks to the stand-in's https port; Robolectric's Conscrypt provider
// breaks its start-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class NetComToolsTest {

    private NetComTools net;
    /**
     * Holds the thread that ran the latest OnReceive; it is reset to null before the JSON request
     * so the second check cannot pass on the first request's value.
     */
    private final AtomicReference<Thread> thread = new AtomicReference<Thread>();

    @Before
    public void setUp() {
        MarketDataServer.startOnce();
        // The server is started before the NetComTools instance is taken from the application
        // context.
        net = NetComTools.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each round
     * so posted callbacks can run. It fails with "no answer" if the box stays empty and otherwise
     * returns the filled value.
     */
    private static <T> T await(AtomicReference<T> box) throws InterruptedException {
        for (int i = 0; i < 200 && box.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", box.get());
        return box.get();
    }

    /**
     * Builds a listener that stores the body and the receiving thread on success and the message
     * on failure; error may be null only for requests expected to succeed, since OnError
     * dereferences it.
     */
    private StringDataListener strings(final AtomicReference<String> body,
            final AtomicReference<String> error) {
        return new StringDataListener() {
            @Override
            public void OnReceive(String response) {
                thread.set(Thread.currentThread());
                body.set(response);
            }

            @Override
            public void OnError(String e) {
                error.set(e);
            }
        };
    }

    @Test
    public void stringAndJsonArriveOnMainThread() throws Exception {
        AtomicReference<String> body = new AtomicReference<String>();
        // The body is used as the assertion message, so a failing prefix check prints what was
        // actually received.
        net.getNetString("http://hq.sinajs.cn/list=sh600000", strings(body, null));
        // The name is Chinese: the body was decoded by the charset the server declared.
        assertTrue(await(body), body.get().startsWith("var hq_str_sh600000=\"浦发银行,"));
        // assertSame on Thread objects shows OnReceive ran on the main thread rather than on
        // whatever thread performed the request.
        assertSame(Looper.getMainLooper().getThread(), thread.get());

        final String url = "https://www.okcoin.cn/api/ticker.do?symbol=ltc_cny";
        final AtomicReference<JSONObject> json = new AtomicReference<JSONObject>();
        thread.set(null);
        net.getNetJson(url, new JsonDataListener() {
            @Override
            public void OnReceive(JSONObject response) {
                thread.set(Thread.currentThread());
                json.set(response);
            }

            @Override
            public void OnError(String e) {
            }
        });
        // The returned JSON echoes the requested URL under "url", which shows the https request
        // reached the server with its query string intact; the ticker object must carry a "last"
        // field.
        assertEquals(url, await(json).getString("url"));
        assertTrue(json.get().getJSONObject("ticker").has("last"));
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void unknownHostReachesOnError() throws Exception {
        AtomicReference<String> body = new AtomicReference<String>();
        AtomicReference<String> error = new AtomicReference<String>();
        // The .invalid top-level domain is reserved and never resolves, so the request fails
        // before any connection; body staying null shows OnReceive was not called as well.
        net.getNetString("http://no-such-host.invalid/list=sh600000", strings(body, error));
        await(error);
        assertEquals(null, body.get());
    }
}
