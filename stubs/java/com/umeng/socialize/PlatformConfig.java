package com.umeng.socialize;

import android.util.Log;

/** Stand-in for the umeng share service's platform keys: there is no sharing here; each is logged. */
public class PlatformConfig {
    private static final String TAG = "PlatformConfig";

    public static void setQQZone(String appId, String appKey) {
        Log.i(TAG, "QQ zone " + appId);
    }

    public static void setWeixin(String appId, String appSecret) {
        Log.i(TAG, "Weixin " + appId);
    }

    public static void setSinaWeibo(String appKey, String appSecret) {
        Log.i(TAG, "Sina Weibo " + appKey);
    }
}
