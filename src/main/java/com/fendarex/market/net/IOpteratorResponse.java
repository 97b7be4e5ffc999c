package com.fendarex.market.net;

/**
 * NetComTools.getJsonObject 交给 JsonObjectListener 的响应
 */
public interface IOpteratorResponse {
}
