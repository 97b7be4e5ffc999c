/*
 * Plain holder for one RSS news item, with getters and setters only. Unlike CustomStock it carries
 * no table mapping. Every field, time included, is a String, so no parsing happens here.
 */
package com.fendarex.market.entity;

// RSS 新闻条目
public class HotNews {

    private String title;
    private String time;
    private String description;
    private String image;
    private String url;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
