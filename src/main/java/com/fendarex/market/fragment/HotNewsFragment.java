/*
 * Shows a pull-to-refresh list of hot news items read from the URL passed in the fragment's
 * arguments. The lazy-load hook starts a background thread that calls FeedReader.fetchHotNews and
 * passes the result to a Handler. That handler fills the shared items list behind the adapter and
 * switches between the loading wheel, the retry button and the list. Pull-to-refresh and the retry
 * button both rerun the same load. Tapping an item opens HotNewsDetailActivity with that item's
 * URL.
 */
package com.fendarex.market.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.fendarex.market.R;
import com.fendarex.market.adapter.HotNewsAdapter;
import com.fendarex.market.activity.HotNewsDetailActivity;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.FeedReader;
import com.fendarex.market.util.PrefsHelper;
import com.fendarex.market.entity.HotNews;
import com.fendarex.market.net.NetComTools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import medusa.theone.waterdroplistview.view.WaterDropListView;

public class HotNewsFragment extends LazyFragment implements
        WaterDropListView.IWaterDropListViewListener {

    @ViewInject(R.id.news_list)
    protected WaterDropListView newsList;

    @ViewInject(R.id.pw_loading)
    protected ProgressWheel loadingWheel;

    @ViewInject(R.id.ll_loading)
    protected ViewGroup loadingLayout;

    @ViewInject(R.id.btn_retry)
    private Button retryButton;

    private NetComTools netTools;

    private HotNewsAdapter adapter = null;

    private String url = null;

    private List items = new ArrayList();

    private Context context;

    private int rssPos = 0;

    /**
     * 创建显示指定网址新闻的页面
     */
    public static final HotNewsFragment newInstance(String url) {

        HotNewsFragment f = new HotNewsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        netTools = NetComTools.getInstance(this.getActivity());
        rssPos = PrefsHelper.getInt(getActivity(), "RSS_POS", 0);
        url = getArguments().getString("url");

        // The adapter keeps this same list instance, so every later load must change it in place
        // with clear and addAll rather than assign a new list.
        items = new ArrayList();
        adapter = new HotNewsAdapter(getActivity(), items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // rootView is kept across view creations, so the layout is inflated only the first time;
        // inject still runs every time to bind the annotated fields and click handlers.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_newstab_layout, null);
        }

        ViewUtils.inject(this, rootView);

        // The wheel keeps spinning until the handler reports success or failure.
        loadingWheel.spin();

        newsList.setAdapter(adapter);
        newsList.setWaterDropListViewListener(this);
        // Pull-up loading is off, so onLoadMore only has to stop the footer.
        newsList.setPullLoadEnable(false);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fetch thread in onLazyLoad uses this Activity as its Context.
        this.context = activity;

    }

    @Override
    protected void onLazyLoad() {

        // The fetch runs off the main thread and reaches the views only through the handler.
        // Message 0 carries the list that arrived; 1 means null.
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<HotNews> news = FeedReader.fetchHotNews(context, url);

                if (news != null) {
                    handler.obtainMessage(0, news).sendToTarget();
                } else {
                    handler.sendEmptyMessage(1);
                }

            }
        }).start();

    }

    /**
     * Created without a Looper argument, so it runs messages on the looper of the thread that
     * constructs the fragment; this is how the fetch result reaches the views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (msg.what == 0) {
                // Replacing the contents in place keeps the adapter bound to the same list, and a
                // refresh shows only the newest fetch instead of appending to the old one.
                items.clear();
                items.addAll((List<HotNews>) msg.obj);
                loadingLayout.setVisibility(View.GONE);
                loadingWheel.stopSpinning();

                newsList.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();

                // Any exception from stopRefresh is logged and ignored, so the list still shows.
                try {
                    newsList.stopRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // On failure the loading layout stays visible with the wheel stopped and the retry
                // button shown; onRetryClick undoes this and loads again.
                loadingWheel.setText("加载失败");
                loadingWheel.stopSpinning();
                retryButton.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                newsList.stopRefresh();
            }

        }
    };

    @OnItemClick(R.id.news_list)
    public void itemClick(AdapterView<?> parent, View view, int position,
            long id) {

        AnalyticsHelper.onEvent(getActivity(), "mk_into_hot_news");
        // List positions run one ahead of the items indices, so tapping position 1 reads items[0].
        String url = ((HotNews) items.get(position - 1)).getUrl();

        if (rssPos == 3) {
            url = url.replaceAll("www.", "m.");
        }

        Intent intent = new Intent(getActivity(), HotNewsDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @OnClick(R.id.btn_retry)
    public void onRetryClick(View view) {

        // Resets the failure state before reloading; a second failure shows the retry button
        // again.
        loadingWheel.setText("加载中");
        loadingWheel.spin();
        retryButton.setVisibility(View.GONE);
        onLazyLoad();

    }

    @Override
    public void onRefresh() {
        // A pull refresh reruns the whole fetch, and the handler's stopRefresh call ends the pull
        // animation.
        onLazyLoad();
    }

    @Override
    public void onLoadMore() {
        newsList.stopLoadMore();
    }
}
