/*
 * Provides a screen to search for a stock and add it to the user's list. Each edit of the input,
 * typed on the custom StockKeyboard, sends a suggestion request once the text has at least two
 * characters. The reply is parsed into a JSONArray, entries whose code starts with of are removed,
 * and the rest is shown through a freshly built adapter. Tapping a row makes it the selected stock
 * and shows its name and code in the title. The add button then puts it at the head of the
 * custom-stock list loaded from the database, renumbers every status and saves the whole list.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendarex.market.AppConstants;
import com.fendarex.market.MarketApp;
import com.fendarex.market.R;
import com.fendarex.market.adapter.SearchResultAdapter;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.net.StringDataListener;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.JsonUtil;
import com.fendarex.market.util.ToastUtil;
import com.fendarex.market.widget.StockKeyboard;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements SearchResultAdapter.OnItemClickListener, StockKeyboard.OnInputTypeChangeListener {

    private static final String TAG = SearchActivity.class.getSimpleName();
    @ViewInject(R.id.tv_title)
    protected TextView title;
    
    private EditText searchInput;
    private SearchResultAdapter adapter;
    private ListView resultList;
    private TextView emptyView;
    private StockKeyboard keyboard;
    private DbUtils dbManager = null;

    /**
     * Replaced by a new array on each reply; selectedStock keeps pointing at the last tapped row
     * even after later searches.
     */
    private JSONArray searchResults = new JSONArray();
    private JSONObject selectedStock = null;
    /**
     * Loaded ordered by status, so list index matches the stored order that addSelectedStock
     * renumbers.
     */
    private List<CustomStock> customStocks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ViewUtils.inject(this);

        searchInput = (EditText) findViewById(R.id.stockSearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchStocks(s);
            }
        });
        // keyboard is assigned further down in onCreate; these listeners read it only when events
        // arrive after onCreate returns. Returning true consumes the touch, so the EditText does
        // not handle it itself.
        searchInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keyboard.show();
                return true;
            }
        });

        adapter = new SearchResultAdapter(this, searchResults);
        resultList = (ListView) findViewById(R.id.resultList);
        resultList.setAdapter(adapter);
        resultList.setTextFilterEnabled(true);
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires on every scroll state change, including the return to idle, so any scroll
                // hides the keyboard.
                keyboard.hide();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// selectedStock is assigned before its keys are read, so a row missing n or s
					// is still selected even though the title is not updated.
					selectedStock = (JSONObject) adapter.getItem(position);
					title.setText(selectedStock.getString("n") + 
							"(" + selectedStock.getString("s") + ")");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				keyboard.hide();
			}
		});
        emptyView = (TextView) findViewById(R.id.findNothing);
        keyboard = (StockKeyboard) findViewById(R.id.keyboardView);
        keyboard.setOnInputTypeChangeListener(this);
        keyboard.init(R.xml.symbols, R.xml.qwerty, searchInput);
        
        // Duplicate checks and the renumbering on add need the stored list, so the screen closes
        // with a message if loading it from the database fails.
        customStocks = new ArrayList<CustomStock>();
        
        dbManager = MarketApp.getDb();
        try {
			dbManager.createTableIfNotExist(CustomStock.class);
			customStocks = dbManager.findAll(Selector.from(CustomStock.class).orderBy("status"));
		} catch (DbException e) {
			e.printStackTrace();
			ToastUtil.show(this, "读取自选股失败");
			finish();
		}
    }

    @Override
    public void onInputTypeChanged(AppConstants.CharacterType type) {
        adapter.setCharacterType(type);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Called with the result count after each reply; zero results show the empty view only while
     * the input holds text.
     */
    @Override
    public void onSelected(int count) {
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            if (!searchInput.getText().toString().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Drops every entry whose "c" code starts with "of".
    private void removeInvalidEntries(JSONArray array) throws Exception {
        // i advances only when an entry is kept, because a removal shifts the next entry into slot
        // i. Example: for [of1, of2, 600000] the entry at 0 is removed twice and then 600000 is
        // kept. An entry without c throws, and the caller's catch then skips rebuilding the
        // adapter for that reply.
        int i = 0;
        while (i < array.length()) {
            JSONObject object = array.getJSONObject(i);
            String code = object.getString("c");
            if (code.startsWith("of")) {
                JsonUtil.remove(array, i);
            } else {
                i++;
            }
        }
    }

    private void searchStocks(CharSequence s) {
        // A single character sends no request and leaves the current results shown.
        if (s != null && s.length() > 1) {
            NetComTools.getInstance(this)
                    .getNetString("http://app.finance.china.com.cn/search/suggest.php?type=all&keyword=" + s,
                            new StringDataListener() {
                                @Override
                                public void OnReceive(String result) {
                                    try {
                                        // The body is read from its first '[', so any text
                                        // before the array is dropped. A body without one
                                        // leaves the results as they were.
                                        String json = result.substring(result.indexOf('['));
                                        searchResults = new JSONArray(json);
                                        removeInvalidEntries(searchResults);
                                        // A new adapter is built for each reply and stored in the
                                        // field, so later onInputTypeChanged calls reach the
                                        // adapter on screen.
                                        adapter = new SearchResultAdapter(SearchActivity.this, searchResults);
                                        resultList.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        onSelected(searchResults.length());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Errors are dropped, and the list keeps what it showed before.
                                @Override
                                public void OnError(String error) {
                                }
                            });
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set whether or not a stock was added.
        setResult(RESULT_OK);
        finish();
    }

    @OnClick(R.id.iv_back)
    protected void onBackClick(View view) {
    	onBackPressed();
    }
    
    @OnClick(R.id.btn_add)
    protected void onAddClick(View view) {
    	// The screen closes only after a successful add. JSON errors from a selected row that
    	// lacks s, c or n are caught here, and the screen stays open.
    	try {
			if (addSelectedStock()) {
				onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private boolean addSelectedStock() throws Exception {
    	if (null != selectedStock) {
    		
    		// A duplicate is found by comparing each stored code with the selected row's s field.
    		for (int i = 0; i < customStocks.size(); i++) {
    			if (customStocks.get(i).getCode().equals(selectedStock.getString("s"))) {
    				ToastUtil.show(SearchActivity.this, "该股票已在自选列表中");
    				return false;
    			}
    		}
    		
			CustomStock addStock = new CustomStock();
			addStock.setCode(selectedStock.getString("s"));
			addStock.setQcode(selectedStock.getString("c"));
			addStock.setName(selectedStock.getString("n"));
			// The new stock goes first and statuses are rewritten from 0 to n-1. Example: stored
			// A=0 and B=1 become X=0, A=1, B=2, and the whole list is saved so every shifted
			// status reaches the database.
			customStocks.add(0, addStock);
			
			for (int i = 0; i < customStocks.size(); i++) {
				customStocks.get(i).setStatus(i);
			}
			
			try {
				dbManager.createTableIfNotExist(CustomStock.class);
				dbManager.saveOrUpdateAll(customStocks);
			} catch (DbException e) {
				e.printStackTrace();
				// Drops the new entry from memory so the next attempt does not see it as a
				// duplicate.
				customStocks.remove(0);
				ToastUtil.show(SearchActivity.this, "添加失败");
				return false;
			}
			ToastUtil.show(SearchActivity.this, "添加成功");
			return true;
			
		} else {
			ToastUtil.show(SearchActivity.this, "请先选择股票");
		}
		return false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.onPause(this);
    }
}
