/*
 * Parses a notice-list JSON reply into StockNotice objects. The constructor takes the outer "data"
 * object and hands its inner "data" array to Data. Data copies the id, title and time of each
 * entry, in array order, into its list. If the outer object is missing, getData returns null; if
 * only the inner array is missing, Data holds an empty list.
 */
package com.fendarex.market.response;

import com.fendarex.market.entity.StockNotice;
import com.fendarex.market.net.IOpteratorResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个股公告列表：{"data": {"data": [{id, title, time}]}}
 */
public class StockNoticeResponse implements IOpteratorResponse {

    private Data data;

    public StockNoticeResponse(JSONObject object) {
        JSONObject dataObject = object.optJSONObject("data");
        if (dataObject != null) {
            data = new Data(dataObject.optJSONArray("data"));
        }
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private List<StockNotice> data = new ArrayList<StockNotice>();

        /**
         * A missing key does not skip an entry, because optString gives the setter a default
         * string instead, so every array element becomes one notice.
         */
        Data(JSONArray items) {
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    StockNotice notice = new StockNotice();
                    notice.setId(item.optString("id"));
                    notice.setTitle(item.optString("title"));
                    notice.setTime(item.optString("time"));
                    data.add(notice);
                }
            }
        }

        public List<StockNotice> getData() {
            return data;
        }
    }
}
