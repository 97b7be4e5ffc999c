/*
 * Thin static wrappers that forward analytics, page tracking, error reporting and update checks
 * straight to MobclickAgent and UmengUpdateAgent, so callers touch only this class. No state is
 * kept here; each method makes exactly one agent call.
 */
package com.fendarex.market.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void enableActivityDurationTrack(boolean enable) {
        MobclickAgent.openActivityDurationTrack(enable);
    }

    public static void onPageStart(String page) {
        MobclickAgent.onPageStart(page);
    }

    public static void onPageEnd(String page) {
        MobclickAgent.onPageEnd(page);
    }

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        MobclickAgent.onEvent(context, eventId, label);
    }

    /**
     * The execute time travels as a String under the predefined key "__ct__"; for example,
     * executeTime 250 sends the map {"__ct__": "250"}.
     */
    public static void onEvent(Context context, String eventId, int executeTime) {
        Map<String, String> map = new HashMap<>();
        // 预定义参数名对应的value必须为String
        map.put("__ct__", String.valueOf(executeTime));
        MobclickAgent.onEvent(context, eventId, map);
    }

    /**
     * Pairs with onEventEnd; pass the same eventId to both so the agent can match the begin and
     * the end.
     */
    public static void onEventBegin(Context context, String eventId) {
        MobclickAgent.onEventBegin(context, eventId);
    }

    public static void onEventEnd(Context context, String eventId) {
        MobclickAgent.onEventEnd(context, eventId);
    }

    // only the error text is reported; the tag is ignored
    public static void reportError(Context context, String tag, String error) {
        MobclickAgent.reportError(context, error);
    }

    /**
     * Passes the Throwable itself rather than a text message.
     */
    public static void reportError(Context context, Throwable e) {
        MobclickAgent.reportError(context, e);
    }

    public static void checkForUpdate(Context context) {
        UmengUpdateAgent.update(context);
    }
}
