/*
 * Shows one stock as a main price chart with a sub chart below it, either as one day's minute
 * prices or as day, week or month candles. initView picks the path. The minute request parses its
 * rows and draws both charts from its own callback. The candle path requests history on a worker
 * thread and waits on a latch, then merges the current bar and messages the handler, which
 * computes the indicator slots and draws. dataList, cachedJsons, visibleCount and subIndex are
 * shared with IndexSwitchListener and the click handlers, which redraw from them. The host
 * activity must implement OnFinishListener to receive load errors.
 */
package com.fendarex.market.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.net.StringDataListener;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.c.f;
import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.d.c;
import com.github.mikephil.charting.d.m;
import com.github.mikephil.charting.d.o;
import com.github.mikephil.charting.d.q;
import com.github.mikephil.charting.f.k;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockChartFragment extends Fragment {

    @ViewInject(R.id.tv_title)
    private TextView titleText;

    @ViewInject(R.id.iv_zoom_in_x)
    private ImageView zoomInView;

    @ViewInject(R.id.iv_zoom_out_x)
    private ImageView zoomOutView;

    @ViewInject(R.id.rbn_complex_right)
    private RadioButton complexButton;

    @ViewInject(R.id.ll_avg)
    private LinearLayout avgLayout;

    @ViewInject(R.id.tv_ma_tag1)
    private TextView ma1Tag;

    @ViewInject(R.id.tv_ma_tag2)
    private TextView ma2Tag;

    @ViewInject(R.id.tv_ma_tag3)
    private TextView ma3Tag;

    @ViewInject(R.id.tv_ma_param1)
    private TextView ma1Param;

    @ViewInject(R.id.tv_ma_param2)
    private TextView ma2Param;

    @ViewInject(R.id.tv_ma_param3)
    private TextView ma3Param;

    @ViewInject(R.id.ll_index)
    private LinearLayout indexLayout;

    @ViewInject(R.id.tv_index)
    private TextView indexTitle;

    @ViewInject(R.id.tv_index_tag1)
    private TextView indexTag1;

    @ViewInject(R.id.tv_index_tag2)
    private TextView indexTag2;

    @ViewInject(R.id.tv_index_tag3)
    private TextView indexTag3;

    @ViewInject(R.id.tv_index_param1)
    private TextView indexParam1;

    @ViewInject(R.id.tv_index_param2)
    private TextView indexParam2;

    @ViewInject(R.id.tv_index_param3)
    private TextView indexParam3;


    @ViewInject(R.id.cc)
    private CombinedChart mainChart;

    /**
     * Package-private, unlike the other views, because IndexSwitchListener passes it to
     * drawSubChart.
     */
    @ViewInject(R.id.cc2)
    CombinedChart subChart;

    /**
     * Set in onAttach from the host activity. The K-line today request and the minute request call
     * it when their error callback fires.
     */
    OnFinishListener listener;

    /**
     * Used when the system recreates the fragment; onCreate then reads the arguments stored by the
     * two-argument constructor.
     */
    public StockChartFragment() {
    }

    /**
     * chartType picks both the request (time data or K-line) and the drawing branch. stockCode is
     * substituted into the request URLs. Both are kept in the arguments, so a recreated fragment
     * reads them again in onCreate.
     */
    public StockChartFragment(int chartType,String stockCode) {
        Bundle args = new Bundle();
        args.putInt("chartType", chartType);
        args.putString("stockCode", stockCode);
        setArguments(args);
    }

    /* color */
    private int riseColor;

    private int fallColor;

    /**
     * Recreated by requestKLineData on each load. It holds the worker thread until the history
     * callback counts it down, which happens on success, on a parse failure and on error.
     */
    private CountDownLatch loadLatch;

    int chartType;

    /**
     * Number of rows drawn, with the newest at the right edge. initView sets 60; zoom halves it
     * down to 30 or doubles it up to the row count or 300. The draw methods also clamp it to the
     * list size.
     */
    int visibleCount;

    String stockCode;

    /**
     * Rows are maps of string keys to string values. Both request paths store records in reverse
     * of the response order, so index 0 is the last record received, and the today merge also
     * inserts at 0. The builders read row visible - 1 - i for x position i, so row 0 lands at the
     * right end.
     */
    ArrayList<HashMap<String, Object>> dataList;

    /**
     * Rows the sub chart is drawn from: dataList itself for volume, or rows parsed from a
     * cachedJsons slot by IndexSwitchListener. The zoom buttons redraw from it together with
     * subIndex.
     */
    ArrayList<HashMap<String, Object>> subDataList;

    /**
     * Six slots, one per subIndex value. IndexSwitchListener parses slots 0 to 4 as JSON arrays of
     * indicator rows, which cacheIndicators fills after each K-line load.
     */
    ArrayList<String> cachedJsons;

    List<Float> closePrices;

    private NetComTools netTools;

    /**
     * Values of chartType. The K-line URLs use chartType - 1 as their period code, so day, week
     * and month give 0, 1 and 2.
     */
    final int modeTime = 0;
    final int modeDay = 1;
    final int modeWeek = 2;
    final int modeMonth = 3;

    /**
     * Substituted into both K-line URLs. The complex popup sets "1", "0" or "2" and then reloads.
     */
    String complexType = "1";

    /**
     * Periods of the three moving averages on candle charts, with their on/off flags below.
     * onActivityResult replaces them and buildMaLines reads them.
     */
    int ma1Period = 5;
    int ma2Period = 10;
    int ma3Period = 20;

    boolean isMa1Enabled = true;
    boolean isMa2Enabled = true;
    boolean isMa3Enabled = true;

    /**
     * Selects the sub chart content. Values 0 to 4 select a cachedJsons slot, in the order of
     * indexNames, and 5 (indexVolume) means volume. drawSubChart's case labels use these
     * constants, and indexVolume is also the wrap bound in IndexSwitchListener.
     */
    int subIndex = 5;
    final int indexVolume = 5;
    final int indexMacd = 0;
    final int indexKdj = 1;
    final int indexRsi = 2;
    final int indexBias = 3;
    final int indexDma = 4;

    String[] indexNames = {"macd","kdj","rsi","bias","dma"};

    /**
     * Formats the right-axis labels of the minute chart. It stays null until the first minute
     * response builds it.
     */
    private k priceFormatter = null;

    private int textColor = Color.BLACK;

    private int lineColor = Color.rgb(255, 255, 255);

    /**
     * Any sent message refills the indicator slots and redraws both charts from dataList, with
     * volume in the sub chart; a posted runnable only runs.
     * requestKLineData sends one when the today response arrives, whether or not a row was added.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // cacheIndicators runs first, so the slots match the rows just loaded before a later
            // tap parses them. subIndex is left as it was: the sub chart shows volume, but the
            // next tap continues from the old value.
            cacheIndicators();
            drawMainChart(mainChart, dataList, visibleCount);
            subDataList = dataList;
            drawSubChart(subChart, subDataList, visibleCount, indexVolume);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnFinishListener fails here at attach time, with the
            // activity's text put in front of the message.
            listener = (OnFinishListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnFinishListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chartType = getArguments().getInt("chartType");
        stockCode = getArguments().getString("stockCode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chart_time, null);
        // Injection must happen before initView, which reads the @ViewInject fields. The same call
        // binds the @OnClick method below.
        ViewUtils.inject(StockChartFragment.this, view);
        initView();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent throws here and is swallowed by the catch. A missing "type" extra counts
        // as 1, so only a day chart accepts such a result, and results tagged with another chart
        // type are ignored.
        try {
            if (chartType == data.getIntExtra("type", 1)) {
                ma1Period = data.getIntExtra("MA_param1",5);
                ma2Period = data.getIntExtra("MA_param2",10);
                ma3Period = data.getIntExtra("MA_param3",20);
                isMa1Enabled =data.getBooleanExtra("isMAParam1",true);
                isMa2Enabled =data.getBooleanExtra("isMAParam2",true);
                isMa3Enabled =data.getBooleanExtra("isMAParam3",true);
                // Only the tags are rewritten here. The value texts beside them are refreshed by
                // buildMaLines during the redraw below, and a disabled average keeps its last
                // value text.
                ma1Tag.setText("MA"+ma1Period+":");
                ma2Tag.setText("MA"+ma2Period+":");
                ma3Tag.setText("MA"+ma3Period+":");
                drawMainChart(mainChart,dataList,visibleCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initView() {
        // initView runs from onCreateView, so each view creation clears the lists and starts a
        // fresh load.
        netTools = NetComTools.getInstance(getActivity());
        complexType = "1";
        visibleCount = 60;

        mainChart.setNoDataText("数据加载中……");
        subChart.setNoDataText("");
        mainChart.setScaleEnabled(false);
        subChart.setScaleEnabled(false);

        ma1Tag.setTextColor(textColor);
        ma1Param.setTextColor(textColor);

        indexTag1.setTextColor(textColor);
        indexTag2.setTextColor(textColor);
        indexTag3.setTextColor(textColor);
        indexParam1.setTextColor(textColor);
        indexParam2.setTextColor(textColor);
        indexParam3.setTextColor(textColor);


        // The builders colour rising candles and bars with riseColor and falling ones with
        // fallColor.
        riseColor = getResources().getColor(android.R.color.holo_red_light);
        fallColor = Color.GREEN;

        dataList = new ArrayList<>();
        subDataList = new ArrayList<>();

        cachedJsons = new ArrayList<>();

        // Six slots exist so that cacheIndicators can set slots 0 to 4 and IndexSwitchListener can
        // get by subIndex. Until it is filled, a slot's "null" text does not parse as a JSON
        // array.
        for (int i = 0; i < 6; i++) {
            cachedJsons.add("null");
        }

        // The minute request starts here, on the thread running onCreateView. Candle data goes
        // through loadChartData's worker thread because requestKLineData blocks on a latch.
        if (chartType == modeTime) {
            requestTimeData();
        } else {
            loadChartData();
        }

        for (int i = 0; i < 5; i++) {
            resetIndicator(i);
        }
    }

    @OnClick({R.id.iv_zoom_in_x,R.id.iv_zoom_out_x,R.id.rbn_complex_right,R.id.ll_index})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_zoom_in_x:
                AnalyticsHelper.onEvent(getActivity(),"mk_change_klint_zoom");
                try {
                    // Integer halving with a floor of 30: 60 becomes 30, and 30 becomes 15, which
                    // is raised back to 30.
                    visibleCount /= 2;
                    if (visibleCount < 30) {
                        visibleCount = 30;
                    }
                    drawMainChart(mainChart, dataList, visibleCount);
                    drawSubChart(subChart, subDataList, visibleCount, subIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.iv_zoom_out_x:
                AnalyticsHelper.onEvent(getActivity(),"mk_change_klint_zoom");
                try {
                    // Doubling is capped by the row count first, then by 300. With 100 rows, 60
                    // becomes 100; with 1000 rows, 240 becomes 480 and then 300. With no rows it
                    // becomes 0.
                    visibleCount *= 2;
                    if (visibleCount > dataList.size()) {
                        visibleCount = dataList.size();
                    } else if (visibleCount > 300) {
                        visibleCount = 300;
                    }
                    drawMainChart(mainChart, dataList, visibleCount);
                    drawSubChart(subChart, subDataList, visibleCount, subIndex);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rbn_complex_right:
                AnalyticsHelper.onEvent(getActivity(),"mk_change_complex");
                showComplexPopup(getActivity(),complexButton);
                break;
            case R.id.ll_index:
                // A new listener per tap is enough, since its only field is this fragment.
                new IndexSwitchListener(this).onClick(view);
                break;
        }
    }

    /**
     * Builds a drop-down under the anchor with three adjustment choices. Each choice stores its
     * code in complexType, relabels the button, starts a new K-line load and dismisses the popup;
     * the dismiss listener then unchecks the button.
     */
    public void showComplexPopup(Context context, View anchor) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_complex_right_popup,null);
        final PopupWindow popup = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        popup.setContentView(view);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setFocusable(true);
        popup.showAsDropDown(anchor, 0, 0);

        RelativeLayout forwardLayout = (RelativeLayout) view.findViewById(R.id.rl_forward_complex);
        RelativeLayout noLayout = (RelativeLayout) view.findViewById(R.id.rl_no_complex);
        RelativeLayout backwardLayout = (RelativeLayout) view.findViewById(R.id.rl_backward_complex);

        forwardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complexType = "1";
                complexButton.setText("前复权");
                // The worker thread reads complexType when it builds the URLs, so the value must
                // be stored before this call.
                loadChartData();
                popup.dismiss();
            }
        });

        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complexType = "0";
                complexButton.setText("不复权");
                loadChartData();
                popup.dismiss();
            }
        });

        backwardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complexType = "2";
                complexButton.setText("后复权");
                loadChartData();
                popup.dismiss();
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                complexButton.setChecked(false);
            }
        });
    }

    /* Sub chart */
    final void drawSubChart(CombinedChart combinedChart, ArrayList<HashMap<String, Object>> data, int visible,int indexType) {

        combinedChart.B();

        // An empty list returns before any label or dataset is touched, so the tag and value texts
        // keep their previous contents.
        if (data.isEmpty())
            return;

        // Clamping keeps the builders from reading past the list: with 40 rows and visible 60, 40
        // rows are drawn.
        if (data.size() < visible) {
            visible = data.size();
        }
        // the time-sharing chart always spans 241 minutes on the x axis
        int xCount = visible;
        if (chartType == modeTime) {
            xCount = 241;
        }

        // The x labels are plain indices. In minute mode 241 slots are created even when there are
        // fewer rows, so those rows take only the left part of the axis.
        ArrayList<String> xValues = new ArrayList<>();
        for (int i = 0; i < xCount; i++) {
            xValues.add("" + i);
        }
        m mCombinedData = new m(xValues);

        combinedChart.setDrawOrder(new CombinedChart.a_2[]{CombinedChart.a_2.BAR,CombinedChart.a_2.LINE});
        combinedChart.setNoDataText("暂无数据");

        // indexType picks both the datasets and the label texts. The tag and value views are
        // shared by all six cases, so each case sets visibility again. Volume hides the tags and
        // the second and third values; DMA hides the third tag and value.
        switch(indexType) {
            case indexVolume:
                indexTitle.setText("成交量");
                indexTag1.setVisibility(View.GONE);
                indexTag2.setVisibility(View.GONE);
                indexTag3.setVisibility(View.GONE);

                if (chartType != modeTime) {
                    // The labels read row 0, which is the rightmost bar. K-line rows keep volume
                    // under "sum" and minute rows under "volume". Both are divided by 1,000,000
                    // and printed with one decimal, so 25300000 shows 25.3 before the suffix.
                    float volume = Float.parseFloat(data.get(0).get("sum").toString());
                    indexParam1.setText(String.format("%.1f", volume / 1000000f) + "万");
                }else {
                    float volume = Float.parseFloat(data.get(0).get("volume").toString());
                    indexParam1.setText(String.format("%.1f", volume / 1000000f) + "万");
                }
                indexParam2.setVisibility(View.GONE);
                indexParam3.setVisibility(View.GONE);

                //画柱状图
                mCombinedData.a(buildVolumeData(data, visible));
                break;
            case indexMacd:
                // MACD draws bars from each row's "macd" plus lines for the two keys listed here.
                // The third label reads "macd" directly.
                String[] macdItems = new String[] {"diff","dea"};
                indexTitle.setText("MACD");

                indexTag1.setVisibility(View.VISIBLE);
                indexTag2.setVisibility(View.VISIBLE);
                indexTag3.setVisibility(View.VISIBLE);

                indexParam1.setVisibility(View.VISIBLE);
                indexParam2.setVisibility(View.VISIBLE);
                indexParam3.setVisibility(View.VISIBLE);

                //画柱状图
                mCombinedData.a(buildMacdBars(data,visible));

                //画线
                mCombinedData.a(buildIndicatorLines(data,visible,macdItems));

                indexTag1.setText("DIF:");
                indexTag2.setText("DEA:");
                indexTag3.setText("M:");

                indexParam1.setText(data.get(0).get(macdItems[0]).toString());
                indexParam2.setText(data.get(0).get(macdItems[1]).toString());
                indexParam3.setText(data.get(0).get("macd").toString());
                break;
            case indexKdj:
                String[] kdjItems = new String[] {"k","d","j"};

                indexTitle.setText("KDJ");
                indexTag1.setVisibility(View.VISIBLE);
                indexTag2.setVisibility(View.VISIBLE);
                indexTag3.setVisibility(View.VISIBLE);

                indexParam1.setVisibility(View.VISIBLE);
                indexParam2.setVisibility(View.VISIBLE);
                indexParam3.setVisibility(View.VISIBLE);

                //画线
                mCombinedData.a(buildIndicatorLines(data,visible,kdjItems));

                indexTag1.setText("K:");
                indexTag2.setText("D:");
                indexTag3.setText("J:");

                indexParam1.setText(data.get(0).get(kdjItems[0]).toString());
                indexParam2.setText(data.get(0).get(kdjItems[1]).toString());
                indexParam3.setText(data.get(0).get(kdjItems[2]).toString());
                break;
            case indexRsi:
                String[] rsiItems = new String[] {"rsi1","rsi2","rsi3"};

                indexTitle.setText("RSI");
                indexTag1.setVisibility(View.VISIBLE);
                indexTag2.setVisibility(View.VISIBLE);
                indexTag3.setVisibility(View.VISIBLE);

                indexParam1.setVisibility(View.VISIBLE);
                indexParam2.setVisibility(View.VISIBLE);
                indexParam3.setVisibility(View.VISIBLE);

                //画线
                mCombinedData.a(buildIndicatorLines(data, visible, rsiItems));

                indexTag1.setText("RSI1:");
                indexTag2.setText("RSI2:");
                indexTag3.setText("RSI3:");

                indexParam1.setText(data.get(0).get(rsiItems[0]).toString());
                indexParam2.setText(data.get(0).get(rsiItems[1]).toString());
                indexParam3.setText(data.get(0).get(rsiItems[2]).toString());
                break;
            case indexBias:
                String[] biasItems = new String[] {"bias1","bias2","bias3"};

                indexTitle.setText("BIAS");
                indexTag1.setVisibility(View.VISIBLE);
                indexTag2.setVisibility(View.VISIBLE);
                indexTag3.setVisibility(View.VISIBLE);

                indexParam1.setVisibility(View.VISIBLE);
                indexParam2.setVisibility(View.VISIBLE);
                indexParam3.setVisibility(View.VISIBLE);

                //画线
                mCombinedData.a(buildIndicatorLines(data, visible, biasItems));

                indexTag1.setText("BIAS1:");
                indexTag2.setText("BIAS2:");
                indexTag3.setText("BIAS3:");

                indexParam1.setText(data.get(0).get(biasItems[0]).toString());
                indexParam2.setText(data.get(0).get(biasItems[1]).toString());
                indexParam3.setText(data.get(0).get(biasItems[2]).toString());
                break;
            case indexDma:
                // DMA has two series, so only two labels are filled.
                String[] dmaItems = new String[] {"dif","ama"};

                indexTitle.setText("DMA");
                indexTag1.setVisibility(View.VISIBLE);
                indexTag2.setVisibility(View.VISIBLE);
                indexTag3.setVisibility(View.VISIBLE);

                indexParam1.setVisibility(View.VISIBLE);
                indexParam2.setVisibility(View.VISIBLE);
                indexParam3.setVisibility(View.VISIBLE);

                //画线
                mCombinedData.a(buildIndicatorLines(data, visible, dmaItems));

                indexTag1.setText("DIF:");
                indexTag2.setText("AMA:");
                indexTag3.setVisibility(View.GONE);

                indexParam1.setText(data.get(0).get(dmaItems[0]).toString());
                indexParam2.setText(data.get(0).get(dmaItems[1]).toString());
                indexParam3.setVisibility(View.GONE);
                break;
        }

        mCombinedData.a(false);

        /* basic properties */
        combinedChart.setDescription("");
        combinedChart.setPinchZoom(false);
        combinedChart.setDoubleTapToZoomEnabled(false);
        combinedChart.setDragEnabled(false);
        combinedChart.setHighlightEnabled(false);
        combinedChart.setDrawGridBackground(false);

        /* xAxis */
        f xAxis = combinedChart.getXAxis();
        xAxis.a(f.a_2.BOTTOM);
        xAxis.a(false);
        xAxis.c(false);
        xAxis.a(0.5f);

        /* axisLeft */
        g axisLeft = combinedChart.getAxisLeft();
        axisLeft.g(true);
        axisLeft.a(false);
        axisLeft.g(mCombinedData.j());
        axisLeft.c(textColor);
        axisLeft.a(g.b_2.INSIDE_CHART);
        axisLeft.a(0.5f);

        /* axisRight */
        g axisRight = combinedChart.getAxisRight();
        axisRight.a(false);
        axisRight.c(false);
        axisRight.a(0.5f);

        combinedChart.getLegend().e(false);

        combinedChart.setDrawBarShadow(false);
        combinedChart.setData(mCombinedData);
        combinedChart.invalidate();

    }


    /* Main chart */
    private void drawMainChart(CombinedChart combinedChart, ArrayList<HashMap<String, Object>> data, int visible) {
        // Clamped like the sub chart. The minute branch keeps 241 labels regardless of visible,
        // while the candle branches label exactly visible dates.
        if (data.size() < visible) {
            visible = data.size();
        }
        switch (chartType) {
            case modeTime:
                combinedChart.setDescription("");
                combinedChart.setNoDataText("暂无数据");
                combinedChart.setDrawGridBackground(false);
                combinedChart.getLegend().e(false);
                combinedChart.setDragEnabled(false);
                combinedChart.setDoubleTapToZoomEnabled(false);
                combinedChart.setDrawOrder(new CombinedChart.a_2[]{CombinedChart.a_2.CANDLE, CombinedChart.a_2.LINE});

                // 241 slots: 9:30 to 11:30 and 13:00 to 15:00 are 120 minutes each, with the
                // midday break merged into slot 120. The marks every 60 slots therefore fall on
                // the times shown.
                String[] stringValues = new String[241];
                for (int i = 0; i <= 240; i++) {
                    stringValues[i] = String.valueOf(i);
                    if (i == 0) {
                        stringValues[i] = "9:30";
                    }
                    if (i == 60) {
                        stringValues[i] = "10:30";
                    }
                    if (i == 120) {
                        stringValues[i] = "11:30/13:00";
                    }
                    if (i == 180) {
                        stringValues[i] = "14:00";
                    }
                    if (i == 240) {
                        stringValues[i] = "15:00";
                    }
                }
                m combinedData = new m(stringValues);
                // A single colour is passed, so buildPriceLines builds only the price series plus
                // its invisible pair of range points.
                combinedData.a(buildPriceLines(data, visible, new int[]{textColor}));

                f xAxis = combinedChart.getXAxis();
                xAxis.b(textColor);
                xAxis.a(f.a_2.BOTTOM);
                xAxis.c(textColor);
                xAxis.a(0.5f);
                xAxis.b(0.5f);
                xAxis.a(lineColor);
                xAxis.e(59);
                xAxis.e(9f);
                xAxis.f(true);
                xAxis.c(true);

                g leftAxis = combinedChart.getAxisLeft();
                leftAxis.b(textColor);
                leftAxis.a(lineColor);
                leftAxis.a(7, true);
                leftAxis.a(g.b_2.INSIDE_CHART);
                leftAxis.f(combinedData.a(g.a_2.LEFT));
                leftAxis.g(combinedData.b(g.a_2.LEFT));
                leftAxis.i(false);
                d ll = new d(prevClose);
                leftAxis.a(ll);
                leftAxis.c(textColor);
                leftAxis.a(0.5f);
                leftAxis.b(0.5f);
                leftAxis.e(9f);

                g rightAxis = combinedChart.getAxisRight();
                rightAxis.b(textColor);
                rightAxis.a(false);
                rightAxis.a(7, true);
                rightAxis.a(g.b_2.INSIDE_CHART);
                rightAxis.f(combinedData.a(g.a_2.RIGHT));
                rightAxis.g(combinedData.b(g.a_2.RIGHT));
                rightAxis.i(false);
                rightAxis.c(textColor);
                rightAxis.a(0.5f);
                rightAxis.c(true);
                // priceFormatter is null until the first minute response. requestTimeData builds
                // it before calling this method.
                rightAxis.a(priceFormatter);

                combinedChart.setData(combinedData);
                combinedChart.invalidate();
                break;
            // The three candle branches differ only in the title they set. The day title comes
            // from requestKLineData.
            case modeDay:
                combinedChart.setDescription("");
                combinedChart.setNoDataText("暂无数据");
                combinedChart.setDrawGridBackground(false);
                combinedChart.getLegend().e(false);
                combinedChart.setDoubleTapToZoomEnabled(false);
                combinedChart.setDrawOrder(new CombinedChart.a_2[]{CombinedChart.a_2.CANDLE, CombinedChart.a_2.LINE});

                String[] xValues2 = new String[visible];

                for (int i = 0; i < visible; i++) {

                    // The leftmost label is row visible - 1, the oldest row drawn, so the dates
                    // run in the same order as the candles.
                    xValues2[i] = data.get(visible - 1 - i).get("date").toString();
                }
                m combinedData2 = new m(xValues2);

                /* add data to combinedData */
                combinedData2.a(buildCandleData(data, visible));
                // Colours are given in average order. An average that is disabled or too short is
                // skipped but keeps its colour slot.
                combinedData2.a(buildMaLines(data, visible, new int[]{textColor, Color.GREEN, Color.BLUE}));


                g rAxis2 = combinedChart.getAxisRight();
                rAxis2.a(false);
                rAxis2.a(g.b_2.INSIDE_CHART);
                rAxis2.a(0.5f);
                rAxis2.c(false);

                g lAxis2 = combinedChart.getAxisLeft();
                lAxis2.a(true);
                lAxis2.a(lineColor);
                lAxis2.b(0.5f);
                lAxis2.c(textColor);
                lAxis2.c(true);
                lAxis2.a(0.5f);
                lAxis2.a(6, false);
                lAxis2.a(g.b_2.INSIDE_CHART);
                lAxis2.f(combinedData2.a(g.a_2.LEFT));
                lAxis2.g(combinedData2.b(g.a_2.LEFT));
                lAxis2.i(false);

                f xAxis2 = combinedChart.getXAxis();
                xAxis2.b(textColor);
                xAxis2.a(f.a_2.BOTTOM);
                xAxis2.c(textColor);
                xAxis2.a(0.5f);
                xAxis2.a(false);
                xAxis2.f(true);
                xAxis2.e(visible - 2);
                xAxis2.c(true);

                combinedChart.setData(combinedData2);
                combinedChart.a(280f);
                combinedChart.invalidate();
                break;
            case modeWeek:
                titleText.setText("周k");
                combinedChart.setDescription("");
                combinedChart.setNoDataText("暂无数据");
                combinedChart.setDrawGridBackground(false);
                combinedChart.getLegend().e(false);
                combinedChart.setDoubleTapToZoomEnabled(false);
                combinedChart.setDrawOrder(new CombinedChart.a_2[]{CombinedChart.a_2.CANDLE, CombinedChart.a_2.LINE});

                String[] xValues3 = new String[visible];

                for (int i = 0; i < visible; i++) {

                    xValues3[i] = data.get(visible - 1 - i).get("date").toString();
                }
                m combinedData3 = new m(xValues3);

                /* add data to combinedData */
                combinedData3.a(buildCandleData(data, visible));
                combinedData3.a(buildMaLines(data, visible, new int[]{textColor, Color.GREEN, Color.BLUE}));

                g rAxis3 = combinedChart.getAxisRight();
                rAxis3.a(false);
                rAxis3.a(g.b_2.INSIDE_CHART);
                rAxis3.a(0.5f);
                rAxis3.c(false);

                g lAxis3 = combinedChart.getAxisLeft();
                lAxis3.a(true);
                lAxis3.a(lineColor);
                lAxis3.b(0.5f);
                lAxis3.c(textColor);
                lAxis3.c(true);
                lAxis3.a(0.5f);
                lAxis3.a(6, false);
                lAxis3.a(g.b_2.INSIDE_CHART);
                lAxis3.f(combinedData3.a(g.a_2.LEFT));
                lAxis3.g(combinedData3.b(g.a_2.LEFT));
                lAxis3.i(false);

                f xAxis3 = combinedChart.getXAxis();
                xAxis3.b(textColor);
                xAxis3.a(f.a_2.BOTTOM);
                xAxis3.c(textColor);
                xAxis3.a(0.5f);
                xAxis3.a(false);
                xAxis3.f(true);
                xAxis3.e(visible - 2);
                xAxis3.c(true);

                combinedChart.setData(combinedData3);
                combinedChart.a(280f);
                combinedChart.invalidate();
                break;
            case modeMonth:
                titleText.setText("月k");
                combinedChart.setDescription("");
                combinedChart.setNoDataText("暂无数据");
                combinedChart.setDrawGridBackground(false);
                combinedChart.getLegend().e(false);
                combinedChart.setDoubleTapToZoomEnabled(false);
                combinedChart.setDrawOrder(new CombinedChart.a_2[]{CombinedChart.a_2.CANDLE, CombinedChart.a_2.LINE});

                String[] xValues4 = new String[visible];

                for (int i = 0; i < visible; i++) {

                    xValues4[i] = data.get(visible - 1 - i).get("date").toString();
                }
                m combinedData4 = new m(xValues4);

                /* add data to combinedData */
                combinedData4.a(buildCandleData(data, visible));
                combinedData4.a(buildMaLines(data, visible, new int[]{textColor, Color.GREEN, Color.BLUE}));

                g rAxis4 = combinedChart.getAxisRight();
                rAxis4.a(false);
                rAxis4.a(g.b_2.INSIDE_CHART);
                rAxis4.a(0.5f);
                rAxis4.c(false);

                g lAxis4 = combinedChart.getAxisLeft();
                lAxis4.a(true);
                lAxis4.a(lineColor);
                lAxis4.b(0.5f);
                lAxis4.c(textColor);
                lAxis4.c(true);
                lAxis4.a(0.5f);
                lAxis4.a(6, false);
                lAxis4.a(g.b_2.INSIDE_CHART);
                lAxis4.f(combinedData4.a(g.a_2.LEFT));
                lAxis4.g(combinedData4.b(g.a_2.LEFT));
                lAxis4.i(false);

                f xAxis4 = combinedChart.getXAxis();
                xAxis4.b(textColor);
                xAxis4.a(f.a_2.BOTTOM);
                xAxis4.c(textColor);
                xAxis4.a(0.5f);
                xAxis4.a(false);
                xAxis4.f(true);
                xAxis4.e(visible - 2);
                xAxis4.c(true);

                combinedChart.setData(combinedData4);
                combinedChart.a(280f);
                combinedChart.invalidate();
                break;
        }
    }

    /**
     * Previous close from the minute response's "pre" field, 0 until that arrives. buildPriceLines
     * and priceFormatter divide by it.
     */
    private float prevClose = 0;

    /**
     * Builds the minute price series from "price" on the right axis. Rows with an empty price are
     * skipped while x still advances, so later points keep their minute. A second colour would add
     * an average-price series from amount / volume on the left axis. Finally it adds a transparent
     * two-point series placed symmetrically about prevClose.
     */
    private com.github.mikephil.charting.d.p buildPriceLines(ArrayList<HashMap<String, Object>> rawData, int visible, int[] lineColors) {

        com.github.mikephil.charting.d.p lineData = new com.github.mikephil.charting.d.p();
        for (int color_i = 0; color_i < lineColors.length; color_i++) {
            List<o> valueSet = new ArrayList<o>();
            if (color_i == 0) {
                for (int i = 0; i < visible; i++) {
                    String priceString = rawData.get(visible - 1 - i).get("price").toString();
                    if (!TextUtils.isEmpty(priceString)) {
                        float price0 = Float.parseFloat(priceString);
                        valueSet.add(new o(price0, i));
                    }
                }
                q lineDataSet0 = new q(valueSet, null);
                lineDataSet0.a(g.a_2.RIGHT);
                lineDataSet0.l(lineColors[color_i]);
                lineDataSet0.a(false);
                lineDataSet0.d(0.5f);
                lineDataSet0.a(false);
                lineDataSet0.c(false);
                lineData.a(lineDataSet0);
            } else {
                for (int i = 0; i < visible; i++) {
                    float amount = Float.parseFloat(rawData.get(visible - 1 - i).get("amount").toString());
                    float vol = Float.parseFloat(rawData.get(visible - 1 - i).get("volume").toString());
                    float avgPrice = amount / vol;
                    valueSet.add(new o(avgPrice, i));
                }
                q lineDataSet0 = new q(valueSet, null);
                lineDataSet0.a(g.a_2.LEFT);
                lineDataSet0.l(lineColors[color_i]);
                lineDataSet0.a(false);
                lineDataSet0.d(0.5f);
                lineDataSet0.e(true);
                lineDataSet0.a(0.1f);
                lineDataSet0.c(false);
                lineData.a(lineDataSet0);
            }
        }

        // The larger of the two distances from prevClose becomes a ratio. With prevClose 10 and
        // values 10.4 and 9.8, the distances are 0.4 and 0.2 and the ratio is 0.04, so the points
        // are 10.4 and 9.6.
        float floatDiff1 = Math.abs(lineData.j() - prevClose);
        float floatDiff2 = Math.abs(lineData.i() - prevClose);
        float floatDiffMax = floatDiff1>floatDiff2?floatDiff1:floatDiff2;
        float wholeDiff1 = floatDiffMax/prevClose;
        List<o> valueSet2 = new ArrayList<o>();
        valueSet2.add(new o(prevClose*(1+wholeDiff1),0));
        valueSet2.add(new o(prevClose*(1-wholeDiff1),1));

        q lineDataSet2 = new q(valueSet2, null);
        lineDataSet2.a(g.a_2.RIGHT);
        lineDataSet2.l(Color.TRANSPARENT);
        lineDataSet2.a(false);
        lineDataSet2.d(1f);
        lineDataSet2.a(false);
        lineDataSet2.c(false);
        lineData.a(lineDataSet2);

        return lineData;
    }

    /**
     * One candle per drawn row, with x position i taken from row visible - 1 - i. A close at or
     * above the open takes riseColor, otherwise fallColor. A value that fails to parse stops the
     * loop, leaving the later colour slots at 0.
     */
    protected com.github.mikephil.charting.d.i buildCandleData(
            ArrayList<HashMap<String, Object>> rawData, int visible) {

        com.github.mikephil.charting.d.i candleData = new com.github.mikephil.charting.d.i();
        ArrayList<com.github.mikephil.charting.d.k> entries = new ArrayList<com.github.mikephil.charting.d.k>();
        int[] bodyColors = new int[visible];

        for (int i = 0; i < visible; i++) {
            try {
                float high = Float.parseFloat(rawData.get(visible - 1 - i).get("max").toString());
                float low = Float.parseFloat(rawData.get(visible - 1 - i).get("min").toString());
                float open = Float.parseFloat(rawData.get(visible - 1 - i).get("open").toString());
                float close = Float.parseFloat(rawData.get(visible - 1 - i).get("close").toString());

                entries.add(new com.github.mikephil.charting.d.k(i, high, low, open, close));
                if (close >= open) {
                    bodyColors[i] = riseColor;
                } else {
                    bodyColors[i] = fallColor;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                break;
            }
        }

        com.github.mikephil.charting.d.j candleDataSet = new com.github.mikephil.charting.d.j(entries, "Candle DataSet");
        candleDataSet.a(g.a_2.LEFT);
        candleDataSet.a(bodyColors);
        candleDataSet.d(textColor);
        candleDataSet.a(true);
        candleDataSet.a(Paint.Style.FILL);
        candleDataSet.b(Paint.Style.FILL);
        candleDataSet.c(false);
        candleData.a(candleDataSet);

        return candleData;
    }

    /**
     * Averages "close" over the whole list, not just the drawn rows, then aligns the tail so the
     * last average sits at x position visible - 1. Each drawn average also writes its newest
     * value, with two decimals, into its label. The three MA slots share valList and the flag
     * variables across iterations.
     */
    private com.github.mikephil.charting.d.p buildMaLines(
            ArrayList<HashMap<String, Object>> rawData, int visible, int[] lineColors) {

        com.github.mikephil.charting.d.p lineData = new com.github.mikephil.charting.d.p();
        List<Float> valList = new LinkedList<>();
        boolean isDrawable = true;
        int param = 0;

        for (int color_i = 0; color_i < lineColors.length; color_i++) {

            switch(color_i) {
                case 0:
                    param = ma1Period;
                    isDrawable = isMa1Enabled;
                    break;
                case 1:
                    param = ma2Period;
                    isDrawable = isMa2Enabled;
                    break;
                case 2:
                    param = ma3Period;
                    isDrawable = isMa3Enabled;
                    break;
                default:
                    break;
            }

            if (isDrawable) {

                try {
                    // Returns null when the list is shorter than the period. That average is then
                    // skipped and its label keeps its old text.
                    valList = calcMovingAverage(rawData, param);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if(valList == null)
                    continue;

                switch (color_i) {
                    case 0:
                        ma1Param.setText(String.format("%.2f",valList.get(valList.size()-1)));
                        break;
                    case 1:
                        ma2Param.setText(String.format("%.2f",valList.get(valList.size()-1)));
                        break;
                    case 2:
                        ma3Param.setText(String.format("%.2f",valList.get(valList.size()-1)));
                        break;
                    default:
                        break;
                }
                List<o> valueSet = new ArrayList<o>();

                // With 100 rows, period 5 and visible 60, there are 96 averages and the last 60
                // are used. With 60 rows, period 20 and visible 60, there are 41, so x positions 0
                // to 18 get no point and 19 to 59 take averages 0 to 40.
                if (visible < valList.size()) {
                    for (int i = 0; i < visible; i++) {
                        if (i < valList.size()) {
                            float tmpVal = valList.get(valList.size() - visible + i);
                            valueSet.add(new o(tmpVal, i));
                        }
                    }
                } else {
                    for (int i = 0; i < visible; i++) {
                        if (i >= visible - valList.size()) {
                            float tmpVal = valList.get(valList.size() - visible + i);
                            valueSet.add(new o(tmpVal, i));
                        }
                    }

                }
                q lineDataSet = new q(valueSet, null);
                lineDataSet.a(g.a_2.LEFT);
                lineDataSet.l(lineColors[color_i]);
                lineDataSet.a(false);
                lineDataSet.d(0.5f);
                lineDataSet.a(false);
                lineDataSet.c(false);
                lineData.a(lineDataSet);

            }
        }

        return lineData;
    }

    /**
     * One volume bar per drawn row. K-line bars use "sum" and compare close with open. Minute bars
     * use "volume" and compare a minute's price with the one to its left. The leftmost bar has no
     * neighbour, so it is set to 0 with riseColor. A parse failure stops filling, but the partial
     * set is still returned.
     */
    private com.github.mikephil.charting.d.a_2 buildVolumeData(ArrayList<HashMap<String, Object>> rawData, int visible) {

        com.github.mikephil.charting.d.a_2 volumeData = new com.github.mikephil.charting.d.a_2();

        ArrayList<c> entries = new ArrayList<c>();
        int[] bodyColors = new int[visible];

        try {
            if (chartType != modeTime) {
                for (int i = 0; i < visible; i++) {

                    float volume = Float.parseFloat(rawData.get(visible - 1 - i).get("sum").toString());
                    entries.add(new c(volume, i));
                    float open = Float.parseFloat(rawData.get(visible - 1 - i).get("open").toString());
                    float close = Float.parseFloat(rawData.get(visible - 1 - i).get("close").toString());
                    if (close >= open) {
                        bodyColors[i] = riseColor;
                    } else {
                        bodyColors[i] = fallColor;
                    }
                }
            } else {
                float volume;
                for (int i = 0; i < visible; i++) {
                    if(i==0){
                        volume = 0;
                        bodyColors[i] = riseColor;
                    }else {
                        volume = Float.parseFloat(rawData.get(visible - 1 - i).get("volume").toString());
                        float close = Float.parseFloat(rawData.get(visible - 1 - i).get("price").toString());
                        // For x position 5 this compares row visible - 6 with row visible - 5, the
                        // minute before it.
                        float open = Float.parseFloat(rawData.get(visible - i).get("price").toString());
                        if (close >= open) {
                            bodyColors[i] = riseColor;
                        } else {
                            bodyColors[i] = fallColor;
                        }
                    }

                    entries.add(new c(volume, i));
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        com.github.mikephil.charting.d.b_2 barDataSet = new com.github.mikephil.charting.d.b_2(entries, "DataSet");
        barDataSet.a(bodyColors);
        volumeData.a(barDataSet);

        return volumeData;
    }

    /**
     * One bar per row from "macd", on the right axis, with riseColor for values of zero or above.
     * Unlike the candle and volume builders, a parse failure propagates to the caller.
     */
    private com.github.mikephil.charting.d.a_2 buildMacdBars(ArrayList<HashMap<String, Object>> rawData, int visible) {

        com.github.mikephil.charting.d.a_2 macdData = new com.github.mikephil.charting.d.a_2();

        ArrayList<c> entries = new ArrayList<c>();
        int[] bodyColors = new int[visible];

        for (int i = 0; i < visible; i++) {
            float macd = Float.parseFloat(rawData.get(visible - 1 - i).get("macd").toString());

            entries.add(new c(macd, i));
            if (macd >= 0) {
                bodyColors[i] = riseColor;
            } else {
                bodyColors[i] = fallColor;
            }

        }

        com.github.mikephil.charting.d.b_2 barDataSet = new com.github.mikephil.charting.d.b_2(entries, "DataSet");
        barDataSet.a(bodyColors);
        barDataSet.a(g.a_2.RIGHT);
        macdData.a(barDataSet);

        return macdData;
    }

    /**
     * One line per key in items, all on the left axis. The first three lines get textColor, yellow
     * and blue. A missing key or a bad number throws out of this method.
     */
    private com.github.mikephil.charting.d.p buildIndicatorLines(
            ArrayList<HashMap<String, Object>> rawData, int visible, String[] items) {

        com.github.mikephil.charting.d.p lineData = new com.github.mikephil.charting.d.p();

        float value = 0f;
        for (int i = 0; i < items.length; i++) {
            List<o> valueSet = new ArrayList<o>();
            for (int j=0;j<visible;j++) {
                value = Float.parseFloat(rawData.get(visible - 1 - j).get(items[i]).toString());
                valueSet.add(new o(value, j));
            }

            q lineDataSet = new q(valueSet, null);
            lineDataSet.a(g.a_2.LEFT);
            switch(i) {
                case 0:
                    lineDataSet.l(textColor);
                    break;
                case 1:
                    lineDataSet.l(Color.YELLOW);
                    break;
                case 2:
                    lineDataSet.l(Color.BLUE);
                    break;
                default:
                    break;
            }
            lineDataSet.a(false);
            lineDataSet.d(0.5f);
            lineDataSet.a(false);
            lineDataSet.c(false);
            lineData.a(lineDataSet);
        }

        return lineData;
    }

    /**
     * requestKLineData blocks on a latch, so it runs on a new thread. The UI work it needs goes
     * through the handler.
     */
    private void loadChartData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestKLineData();
            }
        }).start();
    }

    void requestKLineData() {

        // Both paths take the stock code, the period code chartType - 1 and complexType. The first
        // response is parsed into the history list and the second into a single current bar.
        final String url = "http://d.10jqka.com.cn/v2/line/hs_{id}/{type}{complex}/last.js"
                .replace("{id}", stockCode).replace("{complex}", complexType).replace("{type}", String.valueOf(chartType - 1));
        final String todayUrl = "http://d.10jqka.com.cn/v2/line/hs_{id}/{type}{complex}/today.js"
                .replace("{id}", stockCode).replace("{complex}", complexType).replace("{type}", String.valueOf(chartType - 1));

        // This runs on a background thread, so the title is set on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (chartType) {
                    case modeDay:
                        titleText.setText("日k");
                        break;
                    case modeWeek:
                        titleText.setText("周k");
                        break;
                    case modeMonth:
                        titleText.setText("月k");
                        break;
                }
            }
        });

        // Cleared before the request so that a reload replaces the rows instead of appending; the
        // history callback then refills the list.
        dataList.clear();
        loadLatch = new CountDownLatch(1);
        netTools.getNetString(url, new StringDataListener() {

            @Override
            public void OnReceive(String response) {
                // The pattern picks out segments that start with {" and end with "} and contain no
                // parentheses. Only the last match is parsed.
                final Pattern p = Pattern.compile("\\{\"[^()]+\"\\}");
                final Matcher m = p.matcher(response);
                JSONObject obj = null;
                try {
                    while (m.find()) {
                        obj = new JSONObject(m.group(0));
                    }

                    // data holds records separated by ";" with fields separated by ",". Fields 0
                    // to 5 are stored as date, open, max, min, close and "sum"; a seventh field,
                    // if present, becomes "money".
                    String data = obj.getString("data");
                    String[] subData = data.split(";");

                    // Walking from the last record back stores the records reversed, so dataList
                    // index 0 is the last record.
                    for (int i = subData.length - 1; i >= 0; i--) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        final String[] item = subData[i].split(",");
                        map.put("date", item[0]);
                        map.put("symbol", stockCode);
                        map.put("open", item[1]);
                        map.put("close", item[4]);
                        map.put("max", item[2]);
                        map.put("min", item[3]);
                        map.put("sum", item[5]);
                        if(item.length>6) {
                            map.put("money", item[6]);
                        }
                        dataList.add(map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Counting down in finally releases the waiting thread even when parsing
                    // throws. OnError does the same, and the today request still follows.
                    loadLatch.countDown();
                }
            }

            @Override
            public void OnError(String response) {
                loadLatch.countDown();
            }
        });

        try {
            // The today merge compares against dataList index 0, so it must wait for the history
            // rows.
            loadLatch.await();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        netTools.getNetString(todayUrl, new StringDataListener() {
            @Override
            public void OnReceive(String response) {
                // This pattern also excludes braces inside the match, so only flat objects match.
                // The last one found is used.
                final Pattern p = Pattern.compile("\\{\"[^(){}]+\"\\}");
                final Matcher m = p.matcher(response);
                JSONObject obj1 = null;
                try {

                    while (m.find()) {
                        obj1 = new JSONObject(m.group(0));
                    }

                    // The bar is inserted at 0 only when history exists and its newest date
                    // differs from field "1", so a bar already in the history is not duplicated.
                    // Fields are read by their numeric keys.
                    if (!dataList.isEmpty() && !dataList.get(0).get("date").equals(obj1.getString("1"))) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("date", obj1.getString("1"));
                        map.put("symbol", stockCode);
                        map.put("open", obj1.getString("7"));
                        map.put("close", obj1.getString("11"));
                        map.put("max", obj1.getString("8"));
                        map.put("min", obj1.getString("9"));
                        map.put("sum", obj1.getString("13"));
                        map.put("money", obj1.getString("19"));
                        dataList.add(0, map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even when parsing failed, so the charts are redrawn with whatever history
                // was loaded.
                handler.sendEmptyMessage(0);
            }

            @Override
            public void OnError(String response) {
                // No message is sent on this error, so the charts are not redrawn; the host is
                // told which chart type failed.
                listener.onLoadError(chartType);
            }
        });
    }

    /**
     * Minute chart: hides the controls used only by candles, then requests the day's minute rows.
     * Both charts are drawn directly in the response callback, without the handler.
     */
    void requestTimeData() {
        titleText.setText("分时");
        indexLayout.setVisibility(View.GONE);
        complexButton.setVisibility(View.GONE);
        avgLayout.setVisibility(View.GONE);
        zoomInView.setVisibility(View.GONE);
        zoomOutView.setVisibility(View.GONE);

        final String url = "http://d.10jqka.com.cn/v2/time/hs_{id}/last.js"
                .replace("{id}", stockCode);
        Log.d("getTimeData", "url:" + url);
        dataList.clear();
        netTools.getNetString(url, new StringDataListener() {

            @Override
            public void OnReceive(String response) {
                // Here the object must start with {"name". With no match the callback returns
                // without drawing.
                final Pattern p = Pattern.compile("\\{\"name\"[^()]+\"\\}");
                final Matcher m = p.matcher(response);

                JSONObject obj = null;
                String data = null;

                try {
                    while (m.find()) {
                        obj = new JSONObject(m.group(0));
                    }

                    if (obj==null)
                        return;
                    data = obj.getString("data");
                    // pre becomes prevClose, which the price formatter and the range points of the
                    // price series use.
                    prevClose = (float) obj.getDouble("pre");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String[] subData = data.split(";");
                for (int i = subData.length - 1; i >= 0; i--) {

                    final String[] item = subData[i].split(",");
                    // Rows timed "1300" are dropped, so the afternoon continues straight after the
                    // shared 11:30/13:00 slot on the 241-slot axis.
                    if (item[0].equals("1300")) {
                        continue;
                    }
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("time", item[0]);
                    map.put("price", item[1]);
                    map.put("amount",item[2]);
                    // Field 3 is not stored; field 4 is stored as the volume.
                    map.put("volume", item[4]);
                    dataList.add(map);

                }

                // The formatter reads the prevClose field each time it formats, so a later
                // response changes its output too.
                priceFormatter = new k() {

                    @Override
                    public String a(float value, g yAxis) {
                        // Percent change from the previous close: with prevClose 10, a value of
                        // 10.5 reads "5.00%" and 9.8 reads "-2.00%".
                        float zf = (value-prevClose)/prevClose*100f;
                        return String.format("%1$.2f", zf)+"%";
                    }
                };
                // visible is the row count, so the whole list is drawn, and the sub chart shows
                // volume.
                drawMainChart(mainChart, dataList, dataList.size());
                subDataList = dataList;
                drawSubChart(subChart, subDataList, dataList.size(), indexVolume);
            }

            @Override
            public void OnError(String response) {
                listener.onLoadError(chartType);
            }
        });
    }

    void resetIndicator(int index){
        if(index<5){
            switch(chartType){
                case modeTime:
                    break;
                case modeDay:
                    break;
                case modeWeek:
                    break;
                case modeMonth:
                    break;
            }
        }
    }

    /**
     * Simple moving average of "close" using a running window sum. Closes are gathered oldest
     * first (the reverse of dataList), so the result has size - period + 1 values, oldest first,
     * and the last covers the newest period rows. Closes 1, 2, 3, 4 with period 2 give 1.5, 2.5
     * and 3.5.
     */
    private List<Float> calcMovingAverage(ArrayList<HashMap<String, Object>> rawData, int paramDay) {

        List<Float> valueList = new LinkedList<>();
        List<Float> avgList = null;

        if (rawData.size() < paramDay)
            return null;
        for (int i = 0; i < rawData.size(); i++) {
            float f = Float.parseFloat(rawData.get(rawData.size() - 1 - i).get("close").toString());
            valueList.add(f);
        }

        avgList = new LinkedList<>();

        float sum = valueList.get(0);

        for (int i = 1; i < paramDay; i++) {
            sum += valueList.get(i);
        }
        avgList.add(sum / paramDay);

        for (int i = paramDay; i < valueList.size(); i++) {
            // Slides the window: adds the entering close and drops the one that is period places
            // back.
            sum += valueList.get(i) - valueList.get(i - paramDay);
            avgList.add(sum / paramDay);
        }

        return avgList;
    }

    /**
     * Fills cachedJsons slots 0 to 4 from dataList's close, max and min: MACD 12/26/9 (diff, dea,
     * macd), KDJ 9/3/3 (k, d, j), RSI 6/12/24 (rsi1 to rsi3), BIAS 6/12/24 (bias1 to bias3) and
     * DMA 10/50/10 (dif, ama), one row per bar, newest first, values rounded to 3 decimals. The
     * EMAs start at the oldest close, and averages over fewer rows than their period use the rows
     * there are. A flat range gives KDJ's RSV and RSI 50.
     */
    void cacheIndicators() {
        int n = dataList.size();
        double[] close = new double[n];
        double[] high = new double[n];
        double[] low = new double[n];
        double[] dif = new double[n];
        // rows[s][k] holds slot s's row for dataList index k. Filling at n - 1 - i keeps the slots
        // newest first, like dataList, while the loop itself runs oldest first.
        JSONObject[][] rows = new JSONObject[5][n];
        int[] days = {6, 12, 24};
        double[] up = new double[3];
        double[] move = new double[3];
        // K and D start at 50. up and move, one per RSI period, start at 0, so the first row gets
        // RSI 50.
        double ema12 = 0, ema26 = 0, dea = 0, kdjK = 50, kdjD = 50;
        try {
            for (int i = 0; i < n; i++) {
                // oldest first
                HashMap<String, Object> row = dataList.get(n - 1 - i);
                close[i] = Double.parseDouble(row.get("close").toString());
                high[i] = Double.parseDouble(row.get("max").toString());
                low[i] = Double.parseDouble(row.get("min").toString());

                // The weights are 2/13, 2/27 and 2/10. With ema12 at 10 and a close of 11.3, (22.6
                // + 110) / 13 = 10.2.
                ema12 = i == 0 ? close[i] : (2 * close[i] + 11 * ema12) / 13;
                ema26 = i == 0 ? close[i] : (2 * close[i] + 25 * ema26) / 27;
                double diff = ema12 - ema26;
                dea = i == 0 ? diff : (2 * diff + 8 * dea) / 10;
                rows[0][n - 1 - i] = indicatorRow("diff", diff, "dea", dea, "macd", 2 * (diff - dea));

                double hh = high[i], ll = low[i];
                // The window is the current row plus up to 8 before it, 9 rows in all.
                for (int j = Math.max(0, i - 8); j < i; j++) {
                    hh = Math.max(hh, high[j]);
                    ll = Math.min(ll, low[j]);
                }
                double rsv = hh > ll ? (close[i] - ll) / (hh - ll) * 100 : 50;
                // With hh 12, ll 10 and close 11.5, RSV is 75. From K and D of 50, K becomes
                // 58.333, D becomes 52.778 and J becomes 69.444.
                kdjK = (2 * kdjK + rsv) / 3;
                kdjD = (2 * kdjD + kdjK) / 3;
                rows[1][n - 1 - i] = indicatorRow("k", kdjK, "d", kdjD, "j", 3 * kdjK - 2 * kdjD);

                double[] rsi = new double[3];
                double[] bias = new double[3];
                for (int t = 0; t < 3; t++) {
                    if (i > 0) {
                        double change = close[i] - close[i - 1];
                        // Smoothed averages of gains and of absolute changes over 6, 12 and 24
                        // rows. Starting from 0 and 0, a rise of 0.6 gives 0.1 and 0.1 for the
                        // 6-row period, so RSI is 100.
                        up[t] = (Math.max(change, 0) + (days[t] - 1) * up[t]) / days[t];
                        move[t] = (Math.abs(change) + (days[t] - 1) * move[t]) / days[t];
                    }
                    rsi[t] = move[t] > 0 ? up[t] / move[t] * 100 : 50;
                    double ma = average(close, i, days[t]);
                    // BIAS is the close's percent distance from its average over the same three
                    // periods.
                    bias[t] = (close[i] - ma) / ma * 100;
                }
                rows[2][n - 1 - i] = indicatorRow("rsi1", rsi[0], "rsi2", rsi[1], "rsi3", rsi[2]);
                rows[3][n - 1 - i] = indicatorRow("bias1", bias[0], "bias2", bias[1], "bias3", bias[2]);

                // dif is kept per row so that its own 10-row average can be taken.
                dif[i] = average(close, i, 10) - average(close, i, 50);
                rows[4][n - 1 - i] = indicatorRow("dif", dif[i], "ama", average(dif, i, 10));
            }
            // The slots are written only after the whole loop has parsed without error, so a bad
            // row leaves all five slots as they were.
            for (int s = 0; s < 5; s++) {
                cachedJsons.set(s, new JSONArray(Arrays.asList(rows[s])).toString());
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** The mean of values[end - days + 1] to values[end], or from values[0] when there are fewer. */
    private static double average(double[] values, int end, int days) {
        double sum = 0;
        // With end 3 and days 10, from is 0 and the mean is taken over 4 values.
        int from = Math.max(0, end - days + 1);
        for (int i = from; i <= end; i++) {
            sum += values[i];
        }
        return sum / (end - from + 1);
    }

    /** One indicator row from key and value pairs, each value rounded to 3 decimals. */
    private static JSONObject indicatorRow(Object... pairs) throws JSONException {
        JSONObject row = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs must alternate a String key and a Double value. A value of 58.33333 rounds to
            // 58333 and divides back to 58.333.
            row.put((String) pairs[i], Math.round((Double) pairs[i + 1] * 1000) / 1000.0);
        }
        return row;
    }

    /**
     * Implemented by the host activity. onLoadError receives the chartType of the request that
     * failed.
     */
    public interface OnFinishListener {
        public void onLoadError(int chartType);
    }
}
