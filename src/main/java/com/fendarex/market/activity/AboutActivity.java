/*
 * Shows the app name with its build version and closes on the back button. Views are filled by
 * xUtils in onCreate, so the fields are null until ViewUtils.inject runs, and resume and pause are
 * reported to AnalyticsHelper in pairs.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fendarex.market.BuildConfig;
import com.fendarex.market.R;
import com.fendarex.market.util.AnalyticsHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @ViewInject(R.id.tv_title)
    protected TextView titleText;

    @ViewInject(R.id.tv_version)
    protected TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ViewUtils.inject(this);

        titleText.setText(R.string.label_about);
        // The version line is the app name, a space, and then BuildConfig.VERSION_NAME as set at
        // build time.
        versionText.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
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
