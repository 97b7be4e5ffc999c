package com.umeng.comm.core.impl;

import android.content.Context;
import android.widget.Toast;

/** Stand-in for the umeng community service: there is no community here; opening it says so. */
public class CommunityFactory {
    private static final CommunitySDK sdk = new CommunitySDK();

    public static CommunitySDK getCommSDK(Context context) {
        return sdk;
    }

    public static class CommunitySDK {
        public void initSDK(Context context) {
        }

        public void openCommunity(Context context) {
            Toast.makeText(context, "社区暂不可用", Toast.LENGTH_SHORT).show();
        }
    }
}
