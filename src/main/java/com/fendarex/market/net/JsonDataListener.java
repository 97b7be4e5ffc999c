/*
 * Callbacks for getNetJson; each request ends in one of them.
 */
package com.fendarex.market.net;

import org.json.JSONObject;

/**
 * JSON 请求的回调，在主线程调用；收到的对象中 "url" 为请求的地址
 */
public interface JsonDataListener {

    void OnReceive(JSONObject response);

    void OnError(String error);
}
