/*
 * Loads one notice by the "id" extra. The id is appended to noticeUrl, the JSON reply is fetched
 * through NetComTools, and its first data item fills the title, time and body. The progress view
 * stays until the reply arrives. On success it is swapped for the content layout; on failure it is
 * hidden and a toast is shown.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.net.JsonDataListener;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.util.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class StockNoticeDetailActivity extends Activity {

    @ViewInject(R.id.tv_title)
    protected TextView titleText;

    private TextView contentTitleText;

    private TextView timeText;

    private TextView contentText;

    private View progressBar;

    private ViewGroup contentLayout;

    private String noticeId;

    /**
     * The notice id is appended at the end of this address.
     */
    private String noticeUrl = "http://ifzq.gtimg.cn/appstock/news/content/content?_appName=android&_appver=4.2.2&_uin=10000&_scene=inapp&id=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notice_detail);
        ViewUtils.inject(this);
        titleText.setText("公告内容");

        contentTitleText = (TextView)findViewById(R.id.tv_ctitle);
        timeText = (TextView)findViewById(R.id.tv_time);
        contentText = (TextView)findViewById(R.id.tv_content);
        progressBar = findViewById(R.id.layout_progbar);
        contentLayout = (ViewGroup)findViewById(R.id.layout_content);

        // A missing extra gives null, which string concatenation in loadNotice appends as the text
        // "null".
        noticeId = getIntent().getStringExtra("id");

        // The request starts right away; its callbacks update the views found above.
        loadNotice();
    }

    private void loadNotice() {
        // The callbacks touch views directly, so they rely on NetComTools delivering them on the
        // UI thread.
        NetComTools.getInstance(this).getNetJson(noticeUrl + noticeId, new JsonDataListener() {
            @Override
            public void OnReceive(JSONObject obj) {
                try {
                    // Expects a "data" array whose first object has title, time and detail. A
                    // missing key or an empty array throws JSONException, handled as an error.
                    JSONObject data = obj.getJSONArray("data").getJSONObject(0);
                    contentTitleText.setText(data.getString("title"));
                    timeText.setText(data.getString("time"));
                    contentText.setText(data.getString("detail"));

                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    OnError(e.toString());
                }
            }

            // The progress bar goes and a message tells of the failure; the content stays hidden.
            @Override
            public void OnError(String errMsg) {
                progressBar.setVisibility(View.GONE);
                ToastUtil.show(StockNoticeDetailActivity.this, "加载失败");
            }
        });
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
