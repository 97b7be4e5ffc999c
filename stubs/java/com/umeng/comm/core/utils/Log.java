package com.umeng.comm.core.utils;

/** Stand-in for the umeng community service's log: writes to the Android log. */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
