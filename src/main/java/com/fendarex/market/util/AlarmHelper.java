/*
 * Schedules and cancels a repeating broadcast of one action through AlarmManager. Both methods
 * build the PendingIntent from the action alone, with request code 0, so cancelAlarm with the same
 * action stops what startAlarm set.
 */
package com.fendarex.market.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 用 AlarmManager 定时发送广播
 */
public class AlarmHelper {

    /** 每隔 seconds 秒发送一次 action 广播 */
    public static void startAlarm(Context context, int seconds, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by a long keeps large second counts from overflowing int; 300 seconds
        // becomes 300000 ms. The first broadcast comes one full interval after the call, not at
        // once.
        long interval = seconds * 1000L;
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, getBroadcast(context, action));
    }

    public static void cancelAlarm(Context context, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getBroadcast(context, action));
    }

    private static PendingIntent getBroadcast(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
    }
}
