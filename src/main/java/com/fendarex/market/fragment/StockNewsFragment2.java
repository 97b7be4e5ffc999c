/*
 * Loads a stock's research-report list lazily. newInstance puts the stock code in the arguments,
 * onCreate appends it and "_1.json" to the base address, and onLazyLoad fetches that page through
 * NetComTools. The response fills the shared news list that NewsAdapter reads, and the screen
 * switches between showing the list and an error text. Tapping a row opens WebViewActivity on that
 * item's address.
 */
package com.fendarex.market.fragment;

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
import com.fendarex.market.activity.WebViewActivity;
import com.fendarex.market.adapter.NewsAdapter;
import com.fendarex.market.entity.StockNews;
import com.fendarex.market.net.IOpteratorResponse;
import com.fendarex.market.net.JsonObjectListener;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.response.GetStockNewsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Research reports of a stock: the first page of the news server's research list.
 */
public class StockNewsFragment2 extends StickyNavChildFragment implements
        AdapterView.OnItemClickListener {

    private TextView errorText;

    private ProgressBar progressBar;

    private ListView listView;

    /**
     * Base address. After onCreate it holds the full page-one address; for example, code 600000
     * adds "600000_1.json".
     */
    private String url = "http://m.0033.com/list/yb/";

    /**
     * The same list object is given to NewsAdapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<StockNews> news = new ArrayList<StockNews>();

    private NewsAdapter adapter;

    public static StockNewsFragment2 newInstance(int pos, String id) {
        StockNewsFragment2 f = new StockNewsFragment2();

        Bundle bundle = new Bundle();
        bundle.putInt("type", pos);
        bundle.putString("code", id);

        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment instance, so the suffix is appended only a single time.
        url += getArguments().getString("code") + "_1.json";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // rootView is kept between calls, so the views, adapter and click listener are built once
        // and then reused.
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
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The row position indexes news directly, because no header rows are added to the list.
        intent.putExtra("url", news.get(position).getUrl());
        intent.putExtra("title", "研报内容");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
    }

    @Override
    protected void onLazyLoad() {
        NetComTools.getInstance(getActivity()).getJsonObject(url,
                new JsonObjectListener() {

                    @Override
                    public void OnReceive(IOpteratorResponse msg) {
                        // The cast holds because this address lacks "/news/info/search", so
                        // NetComTools parses it as a GetStockNewsResponse.
                        List<StockNews> pageItems = ((GetStockNewsResponse) msg).getPageItems();

                        progressBar.setVisibility(View.GONE);
                        // GetStockNewsResponse never returns a null list, but an empty page shows
                        // the error text instead of the list.
                        if (pageItems != null && pageItems.size() > 0) {
                            news.clear();
                            news.addAll(pageItems);
                            adapter.notifyDataSetChanged();
                            listView.setVisibility(View.VISIBLE);
                            errorText.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
}
