/*
 * Loads the page named by the "url" extra in an injected WebView with JavaScript on. The title
 * comes from the "title" extra unless "get_title" asks for the page's own title. Subclasses such
 * as HotNewsDetailActivity rely on titleText and webView being filled by the end of onCreate.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.util.AnalyticsHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Shows the page of the "url" extra. The title is the "title" extra, or the page's own title when
 * "get_title" is true.
 */
public class WebViewActivity extends Activity {

    @ViewInject(R.id.tv_title)
    protected TextView titleText;

    @ViewInject(R.id.web_view)
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ViewUtils.inject(this);

        titleText.setText(getIntent().getStringExtra("title"));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        if (getIntent().getBooleanExtra("get_title", false)) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    // Runs when the page reports its title, replacing the title taken from the
                    // extra.
                    titleText.setText(title);
                }
            });
        }
        webView.loadUrl(getIntent().getStringExtra("url"));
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
