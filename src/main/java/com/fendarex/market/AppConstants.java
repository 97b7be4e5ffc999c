/*
 * Holds the app's shared constants: remote quote, ticker, search, news and chart addresses, local
 * file and database names, the default index code list, the gold and USD codes, and a refresh
 * value.
 */
package com.fendarex.market;

public class AppConstants {

    public static final String SINA_QUOTE_URL = "http://hq.sinajs.cn/list=";
    public static final String OKCOIN_TICKER_URL = "https://www.okcoin.cn/api/ticker.do";
    /**
     * Built from OKCOIN_TICKER_URL by adding a symbol query, so changing the base address also
     * changes this one.
     */
    public static final String OKCOIN_LTC_TICKER_URL = OKCOIN_TICKER_URL + "?symbol=ltc_cny";
    public static final String SEARCH_SUGGEST_URL = "http://app.finance.china.com.cn/search/suggest.php?type=all&keyword=";
    public static final String FINANCE_NEWS_URL = "http://m.stockstar.com/data/news/finance_news.js?a=";
    public static final String STOCK_NEWS_URL = "http://m.stockstar.com/data/news/stock_news.js?a=";
    /**
     * Braced names such as {id}, {type} and {complex} are placeholders that callers must replace
     * before a request.
     */
    public static final String RSS_NEWS_URL = "http://rss.jrj.com.cn/{id}.js";
    public static final String TIME_DATA_URL = "http://d.10jqka.com.cn/v2/time/hs_{id}/last.js";
    public static final String LINE_CHART_URL = "http://d.10jqka.com.cn/v2/line/hs_{id}/{type}{complex}/last.js";
    public static final String TODAY_CHART_URL = "http://d.10jqka.com.cn/v2/line/hs_{id}/{type}{complex}/today.js";
    public static final String PREFERENCES_FILE = "com.fendarex.market_preferencse.xml";
    public static final String DATABASE_NAME = "stock_data.db";
    /**
     * Four comma-separated codes; split on commas, they give one lookup per code.
     */
    public static final String DEFAULT_INDEX_CODES = "sh000001,sz399001,sz399005,sz399006";
    public static final String GOLD_CODE = "hf_GC";
    public static final String USD_CNY_CODE = "USDCNY";
    public static final int REFRESH_INTERVAL = 30;

    public static enum CharacterType {
        Numeric,
        Alphabet
    }
}
