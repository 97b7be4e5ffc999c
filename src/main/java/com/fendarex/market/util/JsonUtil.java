/*
 * Removes one element from a JSONArray by reaching its private values list through reflection.
 */
package com.fendarex.market.util;

import org.json.JSONArray;

import java.lang.reflect.Field;
import java.util.List;

public class JsonUtil {

    /** 移除数组中 index 处的元素，后面的元素依次前移（JSONArray.remove 要 API 19，故直接改它的 values 列表） */
    public static void remove(JSONArray array, int index) throws Exception {
        // getDeclaredField throws if the field is absent, and List.remove throws for an index out
        // of range; both errors propagate to the caller.
        Field values = JSONArray.class.getDeclaredField("values");
        values.setAccessible(true);
        ((List<?>) values.get(array)).remove(index);
    }
}
