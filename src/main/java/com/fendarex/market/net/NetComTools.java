/*
 * Wraps one Volley request queue for the whole app, built from the application context on the
 * first getInstance call. getNetString and getNetJson hand raw results or error text to their
 * listeners. getJsonObject parses the body into a response type chosen from the URL and reports
 * failures only to the log. getImageLoader uses the same queue with a small in-memory bitmap
 * cache, and isWifiConnected is a standalone check.
 */
package com.fendarex.market.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fendarex.market.response.GetStockNewsResponse;
import com.fendarex.market.response.StockNoticeResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具，整个应用共用一个 Volley 请求队列。回调都在主线程。
 */
public class NetComTools {

    private static final String TAG = "NetComTools";

    private static NetComTools instance;

    private RequestQueue queue;

    private ImageLoader imageLoader;

    private NetComTools(Context context) {
        // Holding the application context keeps the queue from pinning whichever Activity made the
        // first call.
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Synchronized so that two first calls from different threads cannot build two queues.
     */
    public static synchronized NetComTools getInstance(Context context) {
        if (instance == null) {
            instance = new NetComTools(context.getApplicationContext());
        }
        return instance;
    }

    /** GET 文本，按服务器声明的字符集解码 */
    public void getNetString(String url, final StringDataListener listener) {
        queue.add(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.OnReceive(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.OnError(error.toString());
            }
        }));
    }

    /** GET JSON 对象，交出前在其中放入请求的地址 "url" */
    public void getNetJson(final String url, final JsonDataListener listener) {
        queue.add(new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Overwrites any "url" key the server sent. If the put fails, the error is
                    // printed and the listener still gets the response.
                    response.put("url", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.OnReceive(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.OnError(error.toString());
            }
        }));
    }

    /** GET JSON 并解析：公告列表为 StockNoticeResponse，个股新闻列表为 GetStockNewsResponse */
    public void getJsonObject(final String url, final JsonObjectListener listener) {
        queue.add(new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Routing is by substring. Notice searches become StockNoticeResponse, and every
                // other address, such as the fragment's report list, becomes GetStockNewsResponse,
                // which callers cast to.
                if (url.contains("/news/info/search")) {
                    listener.OnReceive(new StockNoticeResponse(response));
                } else {
                    listener.OnReceive(new GetStockNewsResponse(response));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The listener is not called on failure, so callers get no signal beyond this log
                // line.
                Log.e(TAG, "request failed: " + url + " " + error);
            }
        }));
    }

    public ImageLoader getImageLoader() {
        // Built on first use and reused afterwards; it shares the request queue above.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                // LruCache's default size counts entries, so at most 20 bitmaps are kept and the
                // least recently used one is evicted first.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, when it is not connected, or when it is
        // any type other than Wi-Fi. Reading it needs the network-state permission.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
