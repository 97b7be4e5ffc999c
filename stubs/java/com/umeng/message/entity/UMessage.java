package com.umeng.message.entity;

import org.json.JSONObject;

/**
 * Stand-in for a umeng push message: the raw JSON as the push service sends it, and the activity
 * named in its "body".
 */
public class UMessage {
    public String activity;
    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        JSONObject body = raw == null ? null : raw.optJSONObject("body");
        activity = body == null ? null : body.optString("activity", null);
    }

    public JSONObject getRaw() {
        return raw;
    }
}
