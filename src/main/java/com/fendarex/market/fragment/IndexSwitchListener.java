/*
 * Cycles the fragment's sub chart through five indicators and volume, one step per tap. It
 * advances the fragment's shared subIndex and turns the cached JSON text for that slot into
 * string-valued row maps. Those become the fragment's subDataList before the sub chart is redrawn;
 * at the volume position the fragment's dataList is reused instead.
 */
package com.fendarex.market.fragment;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

class IndexSwitchListener implements View.OnClickListener {

    final StockChartFragment fragment;

    IndexSwitchListener(StockChartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // subIndex runs from 0 to 5, and the fragment starts it at 5 (volume). The first tap gives
        // 6, which wraps to 0 (MACD); a tap at 4 gives 5, which takes the volume branch below.
        fragment.subIndex ++;
        if(fragment.subIndex>fragment.indexVolume){
            fragment.subIndex = 0;
        }
        ArrayList<HashMap<String, Object>> tmpDataList = new ArrayList<>();
        HashMap<String, Object> map;

        if(fragment.subIndex<fragment.indexVolume) {
            try {
                // A slot still holding its "null" placeholder does not parse as an array. The
                // outer catch then leaves subDataList and the chart unchanged.
                JSONArray reqArray = new JSONArray(fragment.cachedJsons.get(fragment.subIndex));
                for (int i = 0; i < reqArray.length(); i++) {
                    map = new HashMap<>();
                    try {
                        Iterator<String> iterator = reqArray.getJSONObject(i).keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, reqArray.getJSONObject(i).get(key).toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    tmpDataList.add(map);
                }
                fragment.subDataList = tmpDataList;
                fragment.drawSubChart(fragment.subChart, fragment.subDataList, fragment.visibleCount, fragment.subIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            fragment.subDataList = fragment.dataList;
            fragment.drawSubChart(fragment.subChart, fragment.subDataList, fragment.visibleCount, fragment.subIndex);
        }
    }
}
