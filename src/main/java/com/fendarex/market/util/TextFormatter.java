/*
 * Turns an HTML fragment into trimmed plain text with Android's Html parser.
 */
package com.fendarex.market.util;

import android.text.Html;

public class TextFormatter {

    /** 新闻标题的纯文本：去掉标签，解码实体，去掉首尾空白 */
    public static String clean(String text) {
        return Html.fromHtml(text).toString().trim();
    }
}
