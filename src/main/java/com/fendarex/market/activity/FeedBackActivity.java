/*
 * Collects feedback text, refuses it when it is blank after trimming, and hands it to
 * FeedbackAgent before closing. The static start method is the entry point other screens use to
 * open it.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendarex.market.R;
import com.fendarex.market.util.AnalyticsHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.fb.FeedbackAgent;

/**
 * Sends the user's text to the feedback service. An empty text is refused.
 */
public class FeedBackActivity extends Activity {

    @ViewInject(R.id.tv_title)
    protected TextView titleText;

    @ViewInject(R.id.et_feedback)
    protected EditText feedbackInput;

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity. CLEAR_TOP brings an
     * existing instance forward by clearing the screens above it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FeedBackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ViewUtils.inject(this);

        titleText.setText(R.string.label_feedback);
    }

    @OnClick(R.id.btn_send)
    protected void onSendClick(View view) {
        // Trimming makes whitespace-only input count as empty: "   " becomes "" and only the toast
        // shows.
        String text = feedbackInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.text_feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The screen closes right after this call, without waiting for any delivery result.
        new FeedbackAgent(this).sendFeedback(text);
        Toast.makeText(this, R.string.text_feedback_sent, Toast.LENGTH_SHORT).show();
        finish();
    }

    @OnClick(R.id.btn_back)
    protected void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.onPause(this);
    }
}
