/*
 * Logs each broadcast it receives, sends the "mk_can_get_present" analytics event once on the
 * first user-present broadcast, then asks MarketService to start with "sysdata" false.
 */
package com.fendarex.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.PrefsHelper;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private boolean presentSent = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootBroadcastReceiver", "Action:" + intent.getAction());

        // The "get_user_present_msg" preference is set true before the event is sent, so later
        // user-present broadcasts, even after a restart, skip it.
        presentSent = PrefsHelper.getBoolean(context, "get_user_present_msg", false);
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && !presentSent) {
            PrefsHelper.putBoolean(context, "get_user_present_msg", true);
            AnalyticsHelper.onEvent(context, "mk_can_get_present");
        }

        // The start request runs for every action, and an exception from startService is printed
        // and dropped.
        try {
            Intent sevice = new Intent(context, MarketService.class);
            sevice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sevice.putExtra("sysdata", false);
            context.startService(sevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
