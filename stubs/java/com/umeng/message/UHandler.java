package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/** Stand-in for the umeng push service's handler of a clicked notification. */
public interface UHandler {
    void handleMessage(Context context, UMessage msg);
}
