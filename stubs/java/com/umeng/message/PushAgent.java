package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the umeng push service: there is no push server here; a run hands a message to
 * clickNotification, as the push service does when the user taps its notification, and the
 * handler set with setNotificationClickHandler gets it.
 */
public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private final Context context;
    private UHandler clickHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void enable() {
        Log.i(TAG, "enable");
    }

    public void onAppStart() {
        Log.i(TAG, "onAppStart");
    }

    public void setNotificationClickHandler(UHandler handler) {
        clickHandler = handler;
    }

    /** What the push service does on a tap of a notification: the handler set gets the message. */
    public void clickNotification(UMessage msg) {
        if (clickHandler != null) {
            clickHandler.handleMessage(context, msg);
        }
    }
}
