package com.umeng.fb;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the umeng feedback service: there is no feedback server here; each text sent is
 * kept in memory and logged, so a run can read it.
 */
public class FeedbackAgent {
    private static final List<String> feedbacks = new ArrayList<String>();

    public FeedbackAgent(Context context) {
    }

    public void sendFeedback(String text) {
        synchronized (feedbacks) {
            feedbacks.add(text);
        }
        Log.i("FeedbackAgent", text);
    }

    /** The texts sent so far, oldest first. */
    public static List<String> getFeedbacks() {
        synchronized (feedbacks) {
            return new ArrayList<String>(feedbacks);
        }
    }
}
