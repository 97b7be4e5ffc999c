/*
 * Callbacks for getNetString: either the body text or the Volley error as text.
 */
package com.fendarex.market.net;

/**
 * 文本请求的回调，在主线程调用
 */
public interface StringDataListener {

    void OnReceive(String response);

    void OnError(String error);
}
