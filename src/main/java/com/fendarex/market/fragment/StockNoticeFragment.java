/*
 * Lists announcements for one stock code in a lazily loaded sticky-navigation page. onCreate
 * appends the code and a first-page parameter to the search URL. onLazyLoad requests that URL only
 * while the list is empty. The handler copies the response's nested data list into notices and
 * switches between the list and the error text. Tapping a row opens StockNoticeDetailActivity with
 * that notice's id.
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
import com.fendarex.market.adapter.StockNoticeAdapter;
import com.fendarex.market.activity.StockNoticeDetailActivity;
import com.fendarex.market.entity.StockNotice;
import com.fendarex.market.net.IOpteratorResponse;
import com.fendarex.market.net.JsonObjectListener;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.response.StockNoticeResponse;

import java.util.ArrayList;
import java.util.List;

public class StockNoticeFragment extends StickyNavChildFragment implements
        AdapterView.OnItemClickListener {

    private TextView errorText;

    private ProgressBar progressBar;

    private ListView listView;

    /**
     * Query prefix ending in "symbol="; onCreate appends the stock code and "&page=1".
     */
    private String url = "http://ifzq.gtimg.cn/appstock/news/info/search?"
            + "type=0&n=20&_appName=android&_appver=4.2.2&_uin=10000&_wxuin=20000&symbol=";

    /**
     * Shared with the adapter and filled in place, so the adapter sees each load.
     */
    private List<StockNotice> notices = new ArrayList<StockNotice>();

    private String stockCode;

    private StockNoticeAdapter adapter;

    private String nextPageUrl;

    public static StockNoticeFragment newInstance(int pos, String id) {
        StockNoticeFragment f = new StockNoticeFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("type", pos);
        bundle.putString("code", id);

        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated once and reused; the views are looked up and the adapter bound only on the
        // first inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_stock_news,
                    container, false);
            listView = (ListView) rootView
                    .findViewById(R.id.id_stickynavlayout_innerscrollview);

            errorText = (TextView) rootView.findViewById(R.id.tv_error);

            progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loadding);

            adapter = new StockNoticeAdapter(notices, this.getActivity());

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stockCode = getArguments().getString("code");
        // For example, code X turns the prefix into "...symbol=X&page=1".
        url += stockCode + "&page=1";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(getActivity(),
                StockNoticeDetailActivity.class);
        // Only the notice's id is passed to the detail activity.
        intent.putExtra("id", notices.get(position).getId());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
    }

    @Override
    protected void onLazyLoad() {
        // Requests only while notices is empty, so returning to the page does not reload it.
        if (notices.size() <= 0) {
            NetComTools.getInstance(getActivity()).getJsonObject(url,
                    new JsonObjectListener() {

                        @Override
                        public void OnReceive(IOpteratorResponse msg) {
                            handleNoticeResponse((StockNoticeResponse) msg);
                        }

                        public void handleNoticeResponse(StockNoticeResponse msg) {

                            // The list is cleared before the null checks, so a null response or
                            // null data still empties it, but in that case the view visibility is
                            // left as it was.
                            notices.clear();

                            // The items are nested: the response's data object holds another data
                            // list.
                            if (msg != null && msg.getData() != null) {

                                List<StockNotice> pageItems = msg.getData()
                                        .getData();

                                // An empty or missing list hides both the list and the progress
                                // bar and shows the error text.
                                if (pageItems != null && pageItems.size() > 0) {

                                    notices.addAll(pageItems);
                                    adapter.notifyDataSetChanged();

                                    listView.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    errorText.setVisibility(View.GONE);

                                } else {
                                    listView.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    errorText.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    });
        }
    }

}
