package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the umeng update service: each check asks b_2, which compares the app's version with
 * the one published in stubs/data/update.txt; update logs the answer and shows no popup; forceUpdate
 * hands the answer to the listener set.
 */
public class UmengUpdateAgent {
    private static final String TAG = "UmengUpdateAgent";
    private static boolean autoPopup = true;
    private static UmengUpdateListener listener;

    public static void setDefault() {
        autoPopup = true;
        listener = null;
    }

    public static void setUpdateAutoPopup(boolean popup) {
        autoPopup = popup;
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        UpdateResponse response = new b_2(context).a();
        Log.i(TAG, "update: hasUpdate=" + response.hasUpdate + " autoPopup=" + autoPopup);
    }

    public static void forceUpdate(Context context) {
        UpdateResponse response = new b_2(context).a();
        Log.i(TAG, "forceUpdate: hasUpdate=" + response.hasUpdate + " autoPopup=" + autoPopup);
        if (listener != null) {
            listener.onUpdateReturned(response.hasUpdate ? UpdateStatus.Yes : UpdateStatus.No, response);
        }
    }
}
