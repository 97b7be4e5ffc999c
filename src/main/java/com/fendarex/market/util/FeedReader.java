/*
 * Loads feed definitions from the bundled asset feed.xml through JDOM, and downloads remote
 * syndication feeds through ROME. getFeedNames and getFeedItems each re-read and re-parse the
 * asset, and both list feed elements in the same order, so a position in the names list is the
 * index to pass to getFeedItems. fetchHotNews opens the URL, gunzips the body when the response
 * says so, and maps each entry to a HotNews with trimmed title, formatted date, tag-stripped
 * description, first image src and link. readStream buffers a whole stream and closes it; the
 * asset readers use it, and one date format is shared by all calls.
 */
package com.fendarex.market.util;

import android.content.Context;
import android.text.TextUtils;

import com.fendarex.market.entity.HotNews;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FeedReader {

    private final static String htmlTagRegex = "<[^\\u4e00-\\u9fa5<>]+[^<>]*>";

    /**
     * Shared by every fetchHotNews call; it turns published dates into 24-hour year-month-day
     * hour:minute:second text.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    /**
     * 读取xml的节点名称。比如Tag的name
     *
     * @param context Context
     * @return feed names
     * @throws Exception
     */
    public static List getFeedNames(Context context) throws Exception {
        // Non-validating parser; the whole asset is read into memory and decoded with the platform
        // default charset.
        SAXBuilder builder = new SAXBuilder(false);
        InputStream stream = context.getResources().getAssets().open("feed.xml");
        byte[] datas = readStream(stream);
        String xml = new String(datas);
        // Escapes every '&' so bare ampersands in the asset parse. An already escaped "&amp;"
        // becomes "&amp;amp;" and reads back as "&amp;".
        String result = xml.replaceAll("&", "&amp;");
        //通过解析器来解析流
        Document document = builder.build(new StringReader(result));
        Element rootElement = document.getRootElement();
        // Takes only direct children named "feed", in document order; a feed without a name
        // attribute adds null.
        List list = rootElement.getChildren("feed");
        List names = new ArrayList();

        for (int i = 0; i < list.size(); i++) {
            Element element = (Element) list.get(i);
            String name = element.getAttributeValue("name");
            names.add(name);
        }

        return names;
    }

    /**
     * 链接地址称
     *
     * @param context Context
     * @param index   节点index
     * @return item elements of the feed
     * @throws Exception
     */
    public static List getFeedItems(Context context, int index) throws Exception {
        SAXBuilder builder = new SAXBuilder(false);
        InputStream stream = context.getResources().getAssets().open("feed.xml");
        byte[] datas = readStream(stream);
        String xml = new String(datas);
        String result = xml.replaceAll("&", "&amp;");
        //通过解析器来解析流
        Document document = builder.build(new StringReader(result));
        Element rootElement = document.getRootElement();
        List list = rootElement.getChildren("feed");
        // The index follows the getFeedNames order; an index out of range throws from list.get.
        Element child = (Element) list.get(index);
        List items = child.getChildren("item");
        return items;

    }

    /**
     * Returns null for an empty URL, a null entry list, or any failure; a feed with no entries
     * yields an empty list.
     */
    public static List<HotNews> fetchHotNews(Context context, String feedUrl) {
        if (TextUtils.isEmpty(feedUrl))
            return null;
        List<HotNews> results = null;
        try {
            SyndFeedInput input = new SyndFeedInput();
            URL url = new URL(feedUrl);
            InputStream stream = null;
            try {
                URLConnection connection = url.openConnection();
                stream = connection.getInputStream();
                String contentEncoding = connection.getHeaderField("Content-Encoding");
                SyndFeed feed = null;
                // contains() lets values such as "x-gzip" also be decompressed.
                if (null != contentEncoding && contentEncoding.contains("gzip")) {
                    GZIPInputStream inputStream = new GZIPInputStream(stream);
                    feed = input.build(new XmlReader(inputStream));
                } else {
                    feed = input.build(new XmlReader(stream));
                }
                List entries = feed.getEntries();
                if (entries == null)
                    return null;
                results = new ArrayList<HotNews>();
                // "[Aa]*" allows zero or more a's, so "<img", "<IMG" and "<imaag" all match, case
                // by case.
                Pattern imagePattern = Pattern.compile("<[Ii][Mm][Aa]*[Gg][^<>]*>");
                for (Object object : entries) {
                    HotNews newsItem = new HotNews();
                    SyndEntry entry = (SyndEntry) object;
                    // A null title throws, is caught below, and makes the whole call return null.
                    newsItem.setTitle(entry.getTitle().trim());
                    if (entry.getPublishedDate() != null)
                        newsItem.setTime(dateFormat.format(entry.getPublishedDate()));
                    SyndContent syndContent = entry.getDescription();
                    if (syndContent != null) {
                        String description = syndContent.getValue().trim();
                        if (!TextUtils.isEmpty(description)) {
                            // The raw text is kept because stripping tags also removes the img tag
                            // searched next.
                            String rawDescription = description;
                            description = description.replaceAll(htmlTagRegex, "").trim();
                            newsItem.setDescription(description);
                            Matcher imageMatcher = imagePattern.matcher(rawDescription);
                            if (imageMatcher.find()) {
                                String image = imageMatcher.group(0);
                                // For <img class="x" src="a.jpg">, the cut after src=" leaves
                                // a.jpg"> and the cut at the next quote leaves a.jpg; a src in
                                // single quotes leaves no image set.
                                int index = image.indexOf("src=\"");
                                if (index >= 0) {
                                    image = image.substring(index + 5);
                                    index = image.indexOf("\"");
                                    if (index >= 0) {
                                        image = image.substring(0, index);
                                        newsItem.setImage(image);
                                    }
                                }
                            }
                        }
                    }
                    newsItem.setUrl(entry.getLink());
                    results.add(newsItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Discards the partly filled list so callers never get a half-built result.
                results = null;
            } finally {
                // A failure while closing escapes to the outer catch, which also returns null.
                if (stream != null)
                    stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            results = null;
        }
        return results;
    }

    /**
     * read stream
     *
     * @param stream the stream to read, closed afterwards
     * @return byte[]
     * @throws Exception
     */
    public static byte[] readStream(InputStream stream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies in 1024-byte chunks until read returns -1, then closes both streams.
        while ((len = stream.read(buffer)) != -1)
            outputStream.write(buffer, 0, len);
        outputStream.close();
        stream.close();
        return outputStream.toByteArray();

    }


}
