package com.fendarex.market.util;

import org.json.JSONArray;

public class JsonUtil {

    /** 移除数组中 index 处的元素，后面的元素依次前移 */
    public static void remove(JSONArray array, int index) {
        array.remove(index);
    }
}
