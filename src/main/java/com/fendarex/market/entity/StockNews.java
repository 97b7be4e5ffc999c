/*
 * Builds news entries from a JSON payload that follows an assignment prefix: ArrayParserStar
 * strips everything up to the first '=', reads the content array and hands each object to
 * ParserStar. ParserStar copies the title and id, builds a link path from the date text and id,
 * and converts the date to epoch seconds.
 */
package com.fendarex.market.entity;

import android.util.Log;

import com.fendarex.market.util.TextFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockNews {

    private long seq;
    private long ctime;
    private String source;
    private String title;
    private String url;

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns null only for a null object. The date must be at least 16 characters because
     * substring(11, 16) runs before parsing; a missing date gives empty text and throws
     * StringIndexOutOfBoundsException.
     */
    public static StockNews ParserStar(JSONObject object) {
        StockNews instance = null;

        if (object != null) {
            instance = new StockNews();
            String result = object.optString("date");
            instance.title = object.optString("name");
            Log.d("StockNews", "title=" + instance.title);
            instance.title = TextFormatter.clean(instance.title);

            instance.seq = object.optLong("id");
            instance.source = ""; // 无此数据。
            String url = "http://rss.jrj.com.cn/{id}.js";
            // A date of YYYY-MM-DD hh:mm:ss with id 42 yields YYYY/MM/DD, then hhmm, then 42,
            // joined without separators, in place of {id}.
            String id = result.substring(0, 10).replaceAll("-", "/");
            id += result.substring(11, 16).replaceAll("[^0-9]+", "");
            id += String.valueOf(instance.seq);
            url = url.replace("{id}", id);
            instance.url = url;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                Date date = simpleDateFormat.parse(result);
                // Stored in seconds; if parsing fails ctime stays 0 and the entry is still
                // returned.
                instance.ctime = date.getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * @return ArrayList<StockNews>
     */
    public static ArrayList<StockNews> ArrayParserStar(String data) {

        ArrayList<StockNews> starNews = new ArrayList<StockNews>();
        String mTag = "="; // 标记
        // With no '=' present indexOf gives -1, so the whole string is parsed.
        data = data.substring(data.indexOf(mTag) + 1);
        try {
            JSONObject json = new JSONObject(data);

            JSONArray content = json.getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject item = content.getJSONObject(i);
                StockNews stock = StockNews.ParserStar(item);
                starNews.add(stock);
            }
        } catch (JSONException e) {
            // A JSON error ends the loop but keeps the entries already added, so a partial list is
            // returned.
            e.printStackTrace();
        }
        return starNews;
    }

}
