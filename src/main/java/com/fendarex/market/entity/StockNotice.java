/*
 * Holds one notice with a string id, title and time. StockNoticeAdapter shows the title and time,
 * and time stays a String, so it is displayed unformatted.
 */
package com.fendarex.market.entity;

// 个股公告，字段名与公告接口一致
public class StockNotice {

    private String id;
    private String title;
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
