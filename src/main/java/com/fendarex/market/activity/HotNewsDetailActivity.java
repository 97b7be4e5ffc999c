/*
 * Reuses WebViewActivity's loading and replaces the title after super.onCreate, because the views
 * exist only once it has run.
 */
package com.fendarex.market.activity;

import android.os.Bundle;

import com.fendarex.market.R;

/**
 * Shows the page of a news row, given as the "url" extra, under the news title.
 */
public class HotNewsDetailActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText.setText(R.string.text_news_detail);
    }
}
