/*
 * Turns comma-separated quote text and small JSON payloads into StockData rows that are stored
 * through xUtils column annotations and passed between Android components as a Parcelable.
 * Parser(String) handles one tagged equity record, picking fields by position and preformatting
 * prices, volume, amount and change values as display strings. ArrayParser splits a multi-record
 * response on ';' and feeds each piece to it. The two-argument Parser switches on a type code to
 * read the other quote kinds, filling a smaller set of fields. The Parcel constructor and
 * writeToParcel must move fields in the same order, since a Parcel carries no field names.
 */
package com.fendarex.market.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fendarex.market.util.AppSettings;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cid field is the primary key and is not generated by the database, so each row must be given
 * its code before it is saved.
 */
@Table(name = "stock_data")
public class StockData implements Parcelable {

    public StockData() {
    }

    /**
     * Reads values in exactly the sequence writeToParcel writes them; fields not read here, buy2
     * through sell5V, keep their zero defaults on the receiving side.
     */
    public StockData(Parcel in) {
        type = in.readInt();
        status = in.readInt();

        cid = in.readString(); // code
        name = in.readString(); // name
        openPrice = in.readString(); // 今开
        pastPrice = in.readString(); // 昨收
        currentPrice = in.readString(); // 当前
        highestPrice = in.readString(); // 最高
        lowestPrice = in.readString(); // 最低
        volume = in.readString(); // 成交量
        amount = in.readString(); // 成交额
        date = in.readString(); // 日期
        time = in.readString(); // 时间

        gains = in.readString(); // 涨幅
        gain = in.readString(); // 涨跌

        buyOne = in.readFloat();
        buyOneV = in.readLong();
        sellOne = in.readFloat();
        sellOneV = in.readLong();
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adding or reordering a write here needs the same change in the Parcel constructor, or every
     * later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type);
        parcel.writeInt(status);

        parcel.writeString(cid);
        parcel.writeString(name);
        parcel.writeString(openPrice);
        parcel.writeString(pastPrice);
        parcel.writeString(currentPrice);
        parcel.writeString(highestPrice);
        parcel.writeString(lowestPrice);
        parcel.writeString(volume);
        parcel.writeString(amount);
        parcel.writeString(date);
        parcel.writeString(time);

        parcel.writeString(gains);
        parcel.writeString(gain);

        parcel.writeFloat(buyOne);
        parcel.writeLong(buyOneV);
        parcel.writeFloat(sellOne);
        parcel.writeLong(sellOneV);

    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<StockData> CREATOR = new Parcelable.Creator<StockData>() {
        @Override
        public StockData createFromParcel(Parcel in) {
            return new StockData(in);
        }

        @Override
        public StockData[] newArray(int size) {
            return new StockData[size];
        }
    };

    /**
     * Parser(String) sets STOCK_TYPE here, and Parser(String, int) sets the code it was given for
     * the four non-stock constants below.
     */
    @Column(column = "type")
    private int type = 0;

    /**
     * These codes are stored in the type column, so changing a value changes what existing rows
     * mean when read back.
     */
    private static final int STOCK_TYPE = 0;

    private static final int BTC_TYPE = 1;

    private static final int LTC_TYPE = 2;

    private static final int USDCNY_TYPE = 3;

    private static final int HFGC_TYPE = 4;

    /**
     * ArrayParser sets this to 0 for the first getStockCount() records and to the record's segment
     * position for the rest.
     */
    @Column(column = "status")
    private int status = 0; // 用于显示列表的选项(记录选中的情况)

    /**
     * Holds the eight characters that follow the quote tag, such as sh600000, or a fixed name like
     * btc for the other quote kinds.
     */
    @Id(column = "cid")
    @NoAutoIncrement
    private String cid; // code

    @Column(column = "name")
    private String name; // name

    /**
     * Prices are kept as already formatted text; for equities Parser(String) rounds them to two or
     * three decimals before storing.
     */
    @Column(column = "openPrice")
    private String openPrice; // 今开

    @Column(column = "pastPrice")
    private String pastPrice; // 昨收

    @Column(column = "currentPrice")
    private String currentPrice; // 当前

    @Column(column = "highestPrice")
    private String highestPrice; // 最高

    @Column(column = "lowestPrice")
    private String lowestPrice; // 最低

    /**
     * Volume is stored in units of 100 shares and amount in units of 10000, both truncated by
     * integer division in Parser(String).
     */
    @Column(column = "volume")
    private String volume; // 成交量

    @Column(column = "amount")
    private String amount; // 成交额

    @Column(column = "date")
    private String date; // 日期

    @Column(column = "time")
    private String time; // 时间

    @Column(column = "gains")
    private String gains; // 涨幅

    @Column(column = "gain")
    private String gain; // 涨跌

    /**
     * Level-one bid and ask prices with their sizes, kept as raw numbers rather than formatted
     * text.
     */
    @Column(column = "buyOne")
    private float buyOne;

    @Column(column = "buyOneV")
    private long buyOneV;

    @Column(column = "sellOne")
    private float sellOne;

    @Column(column = "sellOneV")
    private long sellOneV;

    /**
     * Deeper bid and ask levels; nothing in this class assigns them except their setters.
     */
    @Column(column = "buy2")
    private float buy2;
    @Column(column = "buy3")
    private float buy3;
    @Column(column = "buy4")
    private float buy4;
    @Column(column = "buy5")
    private float buy5;

    @Column(column = "buy2V")
    private long buy2V;
    @Column(column = "buy3V")
    private long buy3V;
    @Column(column = "buy4V")
    private long buy4V;
    @Column(column = "buy5V")
    private long buy5V;

    @Column(column = "sell2")
    private float sell2;
    @Column(column = "sell3")
    private float sell3;
    @Column(column = "sell4")
    private float sell4;
    @Column(column = "sell5")
    private float sell5;

    @Column(column = "sell2V")
    private long sell2V;
    @Column(column = "sell3V")
    private long sell3V;
    @Column(column = "sell4V")
    private long sell4V;
    @Column(column = "sell5V")
    private long sell5V;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenPrice() {
        return openPrice;
    }

    public void setOpenPrice(String openPrice) {
        this.openPrice = openPrice;
    }

    public String getPastPrice() {
        return pastPrice;
    }

    public void setPastPrice(String pastPrice) {
        this.pastPrice = pastPrice;
    }

    public String getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(String currentPrice) {
        this.currentPrice = currentPrice;
    }

    public String getHighestPrice() {
        return highestPrice;
    }

    public void setHighestPrice(String highestPrice) {
        this.highestPrice = highestPrice;
    }

    public String getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(String lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getGains() {
        return gains;
    }

    public void setGains(String gains) {
        this.gains = gains;
    }

    public String getGain() {
        return gain;
    }

    public void setGain(String gain) {
        this.gain = gain;
    }

    public float getBuyOne() {
        return buyOne;
    }

    public void setBuyOne(float buyOne) {
        this.buyOne = buyOne;
    }

    public long getBuyOneV() {
        return buyOneV;
    }

    public void setBuyOneV(long buyOneV) {
        this.buyOneV = buyOneV;
    }

    public float getSellOne() {
        return sellOne;
    }

    public void setSellOne(float sellOne) {
        this.sellOne = sellOne;
    }

    public long getSellOneV() {
        return sellOneV;
    }

    public void setSellOneV(long sellOneV) {
        this.sellOneV = sellOneV;
    }

    public float getBuy2() {
        return buy2;
    }

    public void setBuy2(float buy2) {
        this.buy2 = buy2;
    }

    public float getBuy3() {
        return buy3;
    }

    public void setBuy3(float buy3) {
        this.buy3 = buy3;
    }

    public float getBuy4() {
        return buy4;
    }

    public void setBuy4(float buy4) {
        this.buy4 = buy4;
    }

    public float getBuy5() {
        return buy5;
    }

    public void setBuy5(float buy5) {
        this.buy5 = buy5;
    }

    public long getBuy2V() {
        return buy2V;
    }

    public void setBuy2V(long buy2V) {
        this.buy2V = buy2V;
    }

    public long getBuy3V() {
        return buy3V;
    }

    public void setBuy3V(long buy3V) {
        this.buy3V = buy3V;
    }

    public long getBuy4V() {
        return buy4V;
    }

    public void setBuy4V(long buy4V) {
        this.buy4V = buy4V;
    }

    public long getBuy5V() {
        return buy5V;
    }

    public void setBuy5V(long buy5V) {
        this.buy5V = buy5V;
    }

    public float getSell2() {
        return sell2;
    }

    public void setSell2(float sell2) {
        this.sell2 = sell2;
    }

    public float getSell3() {
        return sell3;
    }

    public void setSell3(float sell3) {
        this.sell3 = sell3;
    }

    public float getSell4() {
        return sell4;
    }

    public void setSell4(float sell4) {
        this.sell4 = sell4;
    }

    public float getSell5() {
        return sell5;
    }

    public void setSell5(float sell5) {
        this.sell5 = sell5;
    }

    public long getSell2V() {
        return sell2V;
    }

    public void setSell2V(long sell2V) {
        this.sell2V = sell2V;
    }

    public long getSell3V() {
        return sell3V;
    }

    public void setSell3V(long sell3V) {
        this.sell3V = sell3V;
    }

    public long getSell4V() {
        return sell4V;
    }

    public void setSell4V(long sell4V) {
        this.sell4V = sell4V;
    }

    public long getSell5V() {
        return sell5V;
    }

    public void setSell5V(long sell5V) {
        this.sell5V = sell5V;
    }

    /**
     * Returns null when the hq_str_ tag is absent or sits at index 0, or when fewer than 32 fields
     * follow. A field that is not a number where one is expected throws NumberFormatException out
     * of this method, because nothing here catches it.
     */
    public static StockData Parser(String data) {
        StockData instance = new StockData();
        instance.type = STOCK_TYPE;

        String mTag = "hq_str_"; // 前缀标记
        String mCid;
        int tagStartIndex = data.indexOf(mTag);
        if (tagStartIndex <= 0) {
            return null;
        } else {
            tagStartIndex += mTag.length();
            // Takes a fixed eight characters after the tag as the code, so a shorter remainder
            // throws StringIndexOutOfBoundsException.
            mCid = data.substring(tagStartIndex, tagStartIndex + 8);
        }
        instance.cid = mCid;

        // Finds the first =" in the whole input and keeps everything after it as the field list.
        mTag = "=\"";
        int startIndex = data.indexOf(mTag);
        String raw = data.substring(startIndex + mTag.length());

        // Matches runs of non-comma characters, so an empty field between two commas yields no
        // entry and every later index shifts down by one.
        Pattern p = Pattern.compile("[^,]{1,}");
        Matcher m = p.matcher(raw);
        ArrayList<String> temp = new ArrayList<>();
        while (m.find()) {
            String r = m.group(0);
            temp.add(temp.size(), r);
        }

        // Indices up to 31 are read below, so 32 fields are the minimum for the get calls to
        // succeed.
        if (temp.size() < 32) {
            return null;
        }

        // Field 0 is the name; fields 1 to 5 are open, previous close, current, high and low.
        String mStringValue;

        // name
        instance.name = temp.get(0);

        /**
         * 代码第三位为 '1' 时保留三位小数，否则保留两位小数。
         */
        if (instance.cid.charAt(2) == '1') {
            // open price
            mStringValue = String.format("%1$.3f", Float.valueOf(temp.get(1))); // 今开
            // The third character of the code picks the precision: sz123456 has '1' there and gets
            // %.3f, so 10.5 becomes 10.500, while sh600000 gets %.2f and 10.50.
            instance.openPrice = mStringValue;

            // past price
            mStringValue = String.format("%1$.3f", Float.valueOf(temp.get(2))); // 昨收
            instance.pastPrice = mStringValue;

            // current price
            mStringValue = String.format("%1$.3f", Float.valueOf(temp.get(3))); // 当前
            instance.currentPrice = mStringValue;

            // highest
            mStringValue = String.format("%1$.3f", Float.valueOf(temp.get(4))); // 最高
            instance.highestPrice = mStringValue;

            // lowest
            mStringValue = String.format("%1$.3f", Float.valueOf(temp.get(5))); // 最低
            instance.lowestPrice = mStringValue;
        } else {
            // open price
            mStringValue = String.format("%1$.2f", Float.valueOf(temp.get(1))); // 今开
            instance.openPrice = mStringValue;

            // past price
            mStringValue = String.format("%1$.2f", Float.valueOf(temp.get(2))); // 昨收
            instance.pastPrice = mStringValue;

            // current price
            mStringValue = String.format("%1$.2f", Float.valueOf(temp.get(3))); // 当前
            instance.currentPrice = mStringValue;

            // highest
            mStringValue = String.format("%1$.2f", Float.valueOf(temp.get(4))); // 最高
            instance.highestPrice = mStringValue;

            // lowest
            mStringValue = String.format("%1$.2f", Float.valueOf(temp.get(5))); // 最低
            instance.lowestPrice = mStringValue;
        }

        // volume
        mStringValue = temp.get(8); // 成交量(股数)
        // 单位是股，换算成手（除以100）
        Long longVolume = Long.valueOf(mStringValue);
        // Integer division truncates: 12345678 shares become 123456.
        longVolume = (longVolume / 100);
        instance.volume = String.valueOf(longVolume);

        // amount
        mStringValue = temp.get(9); // 成交额(金额)
        // Cuts off any decimal part first, because Long.valueOf rejects a string containing a dot.
        if (mStringValue.contains(".")) {
            int dotIndex = mStringValue.indexOf('.');
            mStringValue = mStringValue.substring(0, dotIndex);
        }

        longVolume = Long.valueOf(mStringValue);
        // For example 98765432.10 is cut to 98765432 and then divided to 9876.
        longVolume = (longVolume / 10000); // 单位换成万元
        instance.amount = String.valueOf(longVolume);

        // Fields 10 and 11 are the first bid size and price, 20 and 21 the first ask size and
        // price; the fields in between are not read.
        instance.buyOneV = Long.valueOf(temp.get(10)); // 买1量
        instance.buyOne = Float.valueOf(temp.get(11)); // 买1

        instance.sellOneV = Long.valueOf(temp.get(20)); // 卖1量
        instance.sellOne = Float.valueOf(temp.get(21)); // 卖1

        /**
         * 当前价格为 0 时，<br>
         * 以 买1 或 卖1 作为股票的当前价格。
         */
        if (Float.valueOf(temp.get(3)) == 0) { // 若当前价格为 0
            // When the reported current price is 0, the side with the larger size supplies the
            // displayed price: bid size 500 against ask size 300 uses the bid, and equal sizes use
            // the ask. Only currentPrice changes; the change values below still read field 3 and
            // are reset to zero further down.
            float mPrice = 0;
            // 根据数量大小来确定当前价格
            if (instance.buyOneV > instance.sellOneV) {
                mPrice = instance.buyOne;
            } else {
                mPrice = instance.sellOne;
            }

            if (instance.cid.charAt(2) == '1') {
                instance.currentPrice = String.format("%1$.3f", mPrice);
            } else {
                instance.currentPrice = String.format("%1$.2f", mPrice);
            }
        }

        // date
        mStringValue = temp.get(30);
        // Fields 30 and 31 are copied unchanged as the date and time text.
        instance.date = mStringValue;

        // time
        mStringValue = temp.get(31);
        instance.time = mStringValue;

        // gains
        float gainsCurrentPrice = Float.valueOf(temp.get(3)); // 3 是当前价, 2 是昨日收盘
        // The result is (current - close) / close * 100, so 10.50 against 10.00 gives "5.00%"
        // and a gain of 0.50. A close of 0 produces Infinity or NaN text.
        float gainsPastPrice = Float.valueOf(temp.get(2));
        mStringValue = String.format("%1$.2f", ((gainsCurrentPrice - gainsPastPrice) / gainsPastPrice) * 100);
        instance.gains = mStringValue + "%";

        // gain
        float gain = gainsCurrentPrice - gainsPastPrice; // 3 是当前价, 2 是昨日收盘
        // The absolute change follows the same precision rule as the prices.
        if (instance.cid.charAt(2) == '1') {
            mStringValue = String.format("%1$.3f", gain);
        } else {
            mStringValue = String.format("%1$.2f", gain);
        }
        instance.gain = mStringValue;

        // for gains & gain
        if (!instance.gains.startsWith("-")) {
            // Only gains is checked, so gain gets a '+' exactly when gains does: a drop from 10.00
            // to 9.80 already reads -2.00% and -0.20 and is left alone, while no change becomes
            // +0.00% and +0.00.
            instance.gains = "+" + instance.gains;
            instance.gain = "+" + instance.gain;
        }

        // if currentPrice == 0 <0.000001>
        if (Float.valueOf(temp.get(3)) > -0.000001 && Float.valueOf(temp.get(3)) < 0.000001) {
            // A current price within one millionth of zero overrides the signed text, so a quote
            // with no trade shows 0.00% and 0.00 instead of -100.00% against a nonzero close.
            instance.gains = "0.00%";
            instance.gain = "0.00";
        }

        return instance;
    }


    /**
     * Returns null, not an empty list, when data is empty or holds no segment of at least 20
     * non-';' characters; otherwise the list leaves out segments that Parser rejects.
     */
    public static ArrayList<StockData> ArrayParser(String data) {
        ArrayList<StockData> stockData = null;
        if (TextUtils.isEmpty(data)) {
            return stockData;
        }

        // Segments shorter than 20 characters, such as a trailing newline after the last ';', are
        // dropped before parsing.
        Pattern p = Pattern.compile("[^;]{20,}");
        Matcher m = p.matcher(data);
        ArrayList<String> stockRawData = new ArrayList<>();
        while (m.find()) {
            String r = m.group(0);
            stockRawData.add(stockRawData.size(), r);
        }
        if (stockRawData.isEmpty()) {
            return stockData;
        }

        // Read once per call, so a changed setting takes effect with the next response.
        int numCell = AppSettings.getInstance().getStockCount(); // 列表单元格个数

        // 循环解析每一段数据
        stockData = new ArrayList<>();
        // position counts raw segments, including ones that fail to parse, so status reflects the
        // segment's place in the response rather than its index in the returned list.
        for (int position = 0; position < stockRawData.size(); position++) {
            StockData instance = StockData.Parser(stockRawData.get(position));
            if (instance != null) {
                // With a count of 5, positions 0 to 4 get status 0 and the segment at position 7
                // gets status 7.
                if (position < numCell) {
                    instance.status = 0;
                } else {
                    instance.status = position; // 可以是行号 index
                }

                stockData.add(instance);
            }
        }

        return stockData;
    }

    /**
     * A code starting with '6' gets sh and every other code, including an empty one, gets sz:
     * 600000 becomes sh600000 and 000001 becomes sz000001. A null code throws
     * NullPointerException.
     */
    public static String AddPrefix(String cid) {
        if (cid.startsWith("6")) {
            cid = "sh" + cid;
        } else {
            cid = "sz" + cid;
        }
        return cid;
    }

    /**
     * Returns null for empty data. For USDCNY_TYPE and HFGC_TYPE it also returns null when the tag is
     * missing or at index 0, or when there are too few fields. For the JSON types a parse error is
     * printed and null is returned.
     */
    public static StockData Parser(String data, int type) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // The default branch returns this blank instance, so STOCK_TYPE or an unknown code yields
        // an object with type 0 and no fields set; equity quote text goes to the one-argument
        // Parser instead.
        StockData instance = new StockData();
        String float_cur; // 涨跌幅

        switch (type) {
            case BTC_TYPE:
                instance.type = BTC_TYPE;
                instance.cid = "btc";

                // Both coin kinds map the JSON keys last, high, low and date to current, high, low
                // and time; open, previous close, gains and gain stay null.
                try {
                    JSONObject btcObj = new JSONObject(data);
                    // getString throws on the first missing key, so no half-filled entry is
                    // returned.
                    instance.currentPrice = btcObj.getString("last");
                    instance.highestPrice = btcObj.getString("high");
                    instance.lowestPrice = btcObj.getString("low");
                    instance.time = btcObj.getString("date");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                break;

            case LTC_TYPE:
                instance.type = LTC_TYPE;
                instance.cid = "ltc";

                try {
                    JSONObject ltcObj = new JSONObject(data);
                    instance.currentPrice = ltcObj.getString("last");
                    instance.highestPrice = ltcObj.getString("high");
                    instance.lowestPrice = ltcObj.getString("low");
                    instance.time = ltcObj.getString("date");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                break;

            case USDCNY_TYPE:
                instance.type = USDCNY_TYPE;
                instance.cid = "usdcny";

                // The tag must appear after index 0; raw then starts at the tag, and the following
                // =" search skips past it.
                String mTag = "hq_str_USDCNY=\""; // 前缀标记
                int startIndex = data.indexOf(mTag);
                if (startIndex > 0) {
                    String raw = data.substring(startIndex);

                    mTag = "=\"";
                    startIndex = raw.indexOf(mTag);
                    raw = raw.substring(startIndex + mTag.length());

                    // Excluding '"' as well as ',' keeps the closing quote out of the last field;
                    // empty fields still yield no entry and shift later indices.
                    Pattern p = Pattern.compile("[^,\"]{1,}");
                    Matcher m = p.matcher(raw);
                    ArrayList<String> temp = new ArrayList<>();
                    while (m.find()) {
                        String r = m.group(0);
                        temp.add(temp.size(), r);
                    }

                    if (temp.size() < 11) {
                        return null;
                    }

                    // Field 0 is the time, 1 the current rate, 3 the previous close, 6 and 7 the
                    // high and low, and 10 the date; gain is left null for this type.
                    instance.time = temp.get(0); // 时间
                    instance.currentPrice = temp.get(1); // 当前
                    instance.highestPrice = temp.get(6); // 最高
                    instance.lowestPrice = temp.get(7); // 最低
                    instance.pastPrice = temp.get(3); // 昨收
                    instance.date = temp.get(10); // 日期

                    // 涨跌幅
                    float gainsCurrentPrice = Float.valueOf(instance.currentPrice);
                    float gainsPastPrice = Float.valueOf(instance.pastPrice);
                    // Four decimals keep small rate moves visible: 6.9000 against 6.8800 gives
                    // (0.02 / 6.88) * 100, about 0.2907, stored as +0.2907%.
                    float_cur = String.format("%1$.4f", ((gainsCurrentPrice - gainsPastPrice) / gainsPastPrice) * 100);
                    instance.gains = float_cur + "%";
                    if (!instance.gains.startsWith("-")) {
                        instance.gains = "+" + instance.gains;
                    }
                    // A zero current rate replaces the signed text, which would otherwise read
                    // -100.0000% against a nonzero close.
                    if (Float.valueOf(instance.currentPrice) > -0.000001 && Float.valueOf(instance.currentPrice) < 0.000001) {
                        instance.gains = "0.0000%";
                    }
                } else {
                    return null;
                }
                break;

            case HFGC_TYPE:
                instance.type = HFGC_TYPE;
                instance.cid = "hfgc";

                String mTagTwo = "hq_str_hf_GC=\""; // 前缀标记
                int startIndexTwo = data.indexOf(mTagTwo);
                if (startIndexTwo > 0) {
                    // raw ends at the first ';' found in data, which limits the fields to one
                    // record.
                    String raw = data.substring(startIndexTwo, data.indexOf(';'));

                    mTagTwo = "=\"";
                    startIndexTwo = raw.indexOf(mTagTwo);
                    raw = raw.substring(startIndexTwo + mTagTwo.length());

                    Pattern pTwo = Pattern.compile("[^,]{1,}");
                    Matcher mTwo = pTwo.matcher(raw);
                    ArrayList<String> temp = new ArrayList<>();
                    while (mTwo.find()) {
                        String r = mTwo.group(0);
                        temp.add(temp.size(), r);
                    }

                    // Fields up to index 12 are read, and at least 14 are required.
                    if (temp.size() < 14) {
                        return null;
                    }

                    // Field 2 is the current price, 4 and 5 the high and low, 6 the time, 7 the
                    // previous close and 12 the date; gain stays null here too.
                    instance.currentPrice = temp.get(2); // 当前
                    instance.highestPrice = temp.get(4); // 最高
                    instance.lowestPrice = temp.get(5); // 最低
                    instance.time = temp.get(6); // 时间
                    instance.pastPrice = temp.get(7); // 昨收
                    instance.date = temp.get(12); // 日期

                    // 涨跌幅
                    float gainsCurrentPrice = Float.valueOf(instance.currentPrice);
                    float gainsPastPrice = Float.valueOf(instance.pastPrice);
                    // Two decimals here: 1850.0 against 1800.0 gives 2.78, stored as +2.78%.
                    float_cur = String.format("%1$.2f", ((gainsCurrentPrice - gainsPastPrice) / gainsPastPrice) * 100);
                    instance.gains = float_cur + "%";
                    if (!instance.gains.startsWith("-")) {
                        instance.gains = "+" + instance.gains;
                    }
                    if (Float.valueOf(instance.currentPrice) > -0.000001 && Float.valueOf(instance.currentPrice) < 0.000001) {
                        instance.gains = "0.00%";
                    }
                } else {
                    return null;
                }
                break;

            default:
                break;
        }

        // Every JSON or tag failure has already returned null, so reaching here means the chosen
        // branch filled its fields.
        return instance;
    }
}
