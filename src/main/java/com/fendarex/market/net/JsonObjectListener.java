/*
 * Used by getJsonObject, which calls it on success only, never on failure.
 */
package com.fendarex.market.net;

/**
 * 收到解析好的响应对象，在主线程调用
 */
public interface JsonObjectListener {

    void OnReceive(IOpteratorResponse response);
}
