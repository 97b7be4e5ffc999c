package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the umeng analytics service: nothing is sent anywhere; each call is kept in memory
 * as one line ("mk_update", "mk_update:label", "resume:MainActivity", "page_start:page",
 * "begin:id", "error:text", ...) and written to the log, so a run can read what it reported.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static final List<String> events = new ArrayList<String>();

    private static void keep(String event) {
        synchronized (events) {
            events.add(event);
        }
        Log.i(TAG, event);
    }

    /** The events reported so far, oldest first. */
    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    public static void onResume(Context context) {
        keep("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        keep("pause:" + context.getClass().getSimpleName());
    }

    public static void openActivityDurationTrack(boolean enable) {
        keep("duration_track:" + enable);
    }

    public static void onPageStart(String page) {
        keep("page_start:" + page);
    }

    public static void onPageEnd(String page) {
        keep("page_end:" + page);
    }

    public static void onEvent(Context context, String eventId) {
        keep(eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        keep(eventId + ":" + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        keep(eventId + ":" + map);
    }

    public static void onEventBegin(Context context, String eventId) {
        keep("begin:" + eventId);
    }

    public static void onEventEnd(Context context, String eventId) {
        keep("end:" + eventId);
    }

    public static void reportError(Context context, String error) {
        keep("error:" + error);
    }

    public static void reportError(Context context, Throwable e) {
        keep("error:" + e);
    }
}
