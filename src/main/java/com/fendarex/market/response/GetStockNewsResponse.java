/*
 * Parses one page of stock news from a JSONObject in the constructor; getPageItems returns the
 * same list object on every call.
 */
package com.fendarex.market.response;

import com.fendarex.market.entity.StockNews;
import com.fendarex.market.net.IOpteratorResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个股新闻列表的一页：{"nextpage": 下一页地址, "pageItems": [{seq, ctime, source, title, url}]}
 */
public class GetStockNewsResponse implements IOpteratorResponse {

    private String nextpage;

    private List<StockNews> pageItems = new ArrayList<StockNews>();

    public GetStockNewsResponse(JSONObject object) {
        // The opt reads never throw on missing keys. Absent numbers become 0, and an absent array
        // leaves pageItems empty rather than null.
        nextpage = object.optString("nextpage");
        JSONArray items = object.optJSONArray("pageItems");
        if (items != null) {
            // Items keep the server's order; for example, three entries give a list of three in
            // that same order.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                StockNews news = new StockNews();
                news.setSeq(item.optLong("seq"));
                news.setCtime(item.optLong("ctime"));
                news.setSource(item.optString("source"));
                news.setTitle(item.optString("title"));
                news.setUrl(item.optString("url"));
                pageItems.add(news);
            }
        }
    }

    public String getNextpage() {
        return nextpage;
    }

    public List<StockNews> getPageItems() {
        return pageItems;
    }
}
