/*
 * Receives the result of a manual update check and answers with a short toast: the new version's
 * number when one exists, or a message that the installed version is current.
 */
package com.fendarex.market.update;

import android.content.Context;
import android.widget.Toast;

import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

/**
 * Tells the user the answer of a manual update check.
 */
public class UpdateResultListener implements UmengUpdateListener {

    private Context context;

    public UpdateResultListener(Context context) {
        this.context = context;
    }

    @Override
    public void onUpdateReturned(int status, UpdateResponse response) {
        // Statuses other than Yes and No show no toast, so the user gets no answer in those cases.
        if (status == UpdateStatus.Yes) {
            Toast.makeText(context, "发现新版本" + response.version, Toast.LENGTH_SHORT).show();
        } else if (status == UpdateStatus.No) {
            Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }
}
