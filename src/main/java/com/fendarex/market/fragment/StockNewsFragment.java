/*
 * Lists news for one stock code in a lazily loaded page of a sticky navigation layout. onCreate
 * builds the first-page JSON URL from the code, and onLazyLoad fetches it through NetComTools only
 * while the list is empty. The response handler drops items from excluded sources and shows either
 * the list or an error text. After a non-empty first page, it fetches one more page from the
 * next-page URL and appends it. Tapping an item opens WebViewActivity with that item's URL.
 */
package com.fendarex.market.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.adapter.NewsAdapter;
import com.fendarex.market.activity.WebViewActivity;
import com.fendarex.market.entity.StockNews;
import com.fendarex.market.net.IOpteratorResponse;
import com.fendarex.market.net.JsonObjectListener;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.response.GetStockNewsResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StockNewsFragment extends StickyNavChildFragment implements
        AdapterView.OnItemClickListener {

    private TextView errorText;

    private ProgressBar progressBar;

    private ListView listView;

    /**
     * Start of the first-page URL; onCreate appends the stock code and "_1.json" to it.
     */
    private String url = "http://m.0033.com/list/hs/";

    private List<StockNews> news = new ArrayList<StockNews>();

    private String stockCode;

    private NewsAdapter adapter;

    /**
     * Next-page URL from the latest response; the first-page handler sets it and loadNextPage
     * reads it.
     */
    private String nextPageUrl;

    /**
     * A news item is dropped when its source contains any of these strings.
     */
    private String[] excludedSources = new String[] { "收费资讯", "同花顺" };

    public static StockNewsFragment newInstance(int pos, String id) {
        StockNewsFragment f = new StockNewsFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("type", pos);
        bundle.putString("code", id);

        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Views and the adapter are created only on the first inflation and reused afterwards, so
        // the adapter stays bound to the same news list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_stock_news,
                    container, false);
            listView = (ListView) rootView
                    .findViewById(R.id.id_stickynavlayout_innerscrollview);

            errorText = (TextView) rootView.findViewById(R.id.tv_error);

            progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loadding);

            adapter = new NewsAdapter(news, this.getActivity());

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stockCode = getArguments().getString("code");
        // For example, code 600000 turns the base into base + "600000_1.json".
        url += stockCode + "_1.json";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The position is used directly as the index into news.
        intent.putExtra("url", news.get(position).getUrl());
        intent.putExtra("title", "新闻内容");
        intent.putExtra("news", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
    }

    @Override
    protected void onLazyLoad() {
        // Skips the request once news holds items, so showing the page again does not fetch again.
        if (news.size() <= 0) {
            NetComTools.getInstance(getActivity()).getJsonObject(url,
                    new JsonObjectListener() {

                        @Override
                        public void OnReceive(IOpteratorResponse msg) {
                            handleNewsResponse((GetStockNewsResponse) msg);
                        }

                        public void handleNewsResponse(GetStockNewsResponse msg) {

                            nextPageUrl = msg.getNextpage();

                            // Cleared before the new items are added, so a response replaces the
                            // list instead of extending it.
                            news.clear();
                            List<StockNews> pageItems = msg.getPageItems();

                            // 移除收费内容
                            filterNews(pageItems);

                            // Filtering runs before this size check, so a page whose items are all
                            // excluded shows the error text.
                            if (pageItems != null && pageItems.size() > 0) {
                                news.addAll(pageItems);
                                adapter.notifyDataSetChanged();

                                listView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                errorText.setVisibility(View.GONE);

                                // Only one extra page is requested, because the next-page handler
                                // does not call loadNextPage again.
                                loadNextPage();

                            } else {
                                listView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                errorText.setVisibility(View.VISIBLE);
                            }

                        }
                    });
        }
    }

    // 加载下一页新闻
    private void loadNextPage() {

        NetComTools.getInstance(getActivity()).getJsonObject(nextPageUrl,
                new JsonObjectListener() {

                    @Override
                    public void OnReceive(IOpteratorResponse msg) {
                        handleNextPageResponse((GetStockNewsResponse) msg);
                    }

                    public void handleNextPageResponse(GetStockNewsResponse msg) {

                        nextPageUrl = msg.getNextpage();

                        List<StockNews> pageItems = msg.getPageItems();
                        filterNews(pageItems);

                        // The filtered items of the second page are appended after those of the
                        // first page.
                        news.addAll(pageItems);

                        adapter.notifyDataSetChanged();

                    }
                });

    }

    // 过滤新闻，移除收费资讯
    private void filterNews(List<StockNews> _news) {

        if (_news == null) {
            return;
        }

        // Items are removed through the iterator so the list can shrink while it is walked. The
        // break stops at the first matching string, because removing the same element twice would
        // throw IllegalStateException. For example, a source containing only the second string is
        // removed on the second check.
        for (Iterator<StockNews> iterator = _news.iterator(); iterator
                .hasNext();) {

            StockNews stockNews = iterator.next();

            for (int i = 0; i < excludedSources.length; i++) {
                if (stockNews.getSource().contains(excludedSources[i])) {
                    iterator.remove();
                    break;
                }
            }

        }

    }
}
