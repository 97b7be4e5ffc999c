/*
 * Displays the help layout under its title, closes on the back button, and reports resume and
 * pause to AnalyticsHelper. The view field is filled by ViewUtils.inject, so it can be used only
 * after that call in onCreate.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.util.AnalyticsHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {

    @ViewInject(R.id.tv_title)
    protected TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ViewUtils.inject(this);

        titleText.setText(R.string.label_help);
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
