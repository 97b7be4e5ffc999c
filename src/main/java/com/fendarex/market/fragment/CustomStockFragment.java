/*
 * Shows the user's watchlist as a four-column grid of index quotes and a list of individual
 * stocks, both read from locally stored StockData rows, and switches to a drag-sort list of
 * CustomStock rows for reordering and deleting. The two lists are filled once in onCreate and
 * refilled whenever an "update.widget" broadcast arrives, routed through a Handler so the adapters
 * are notified on the main thread. onResume swaps the type-5 SynUnit rows to the first quota set
 * and onPause restores the user's chosen set, each followed by an "update.config" broadcast. The
 * custom order survives restarts because saveStockOrder writes each row's list position into its
 * status field, and loadCustomStocks sorts by that field.
 */
package com.fendarex.market.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendarex.market.MarketApp;
import com.fendarex.market.R;
import com.fendarex.market.adapter.CustomStockAdapter;
import com.fendarex.market.adapter.base.RecyclerViewHolder;
import com.fendarex.market.adapter.base.recycler.CommonAdapter;
import com.fendarex.market.adapter.base.recycler.DividerItemDecoration;
import com.fendarex.market.activity.SearchActivity;
import com.fendarex.market.activity.StockDetailActivity;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.entity.SynUnit;
import com.fendarex.market.widget.dslv.DragSortListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class CustomStockFragment extends Fragment{
	private final static String TAG = "CoustomStockFragment";
	
	@ViewInject(R.id.btn_search)
	protected ImageButton searchButton;
	@ViewInject(R.id.dslvList)
	protected DragSortListView dragListView;
	/**
	 * Found by id in onCreateView rather than injected; it is hidden in edit mode and whenever the
	 * watchlist is empty.
	 */
	private ImageView editButton;
	
	private LinearLayout marketLayout;
	
	private RecyclerView quotaList;
	private RecyclerView stockList;
	
	/**
	 * Backing list handed to stockListAdapter in onCreate; loadCustomStocks clears and refills it
	 * rather than replacing it, so the adapter keeps seeing the same list.
	 */
	private List<CustomStock> customStocks;
	private CustomStockAdapter stockListAdapter;
	private DbUtils dbManager;
	
	private CommonAdapter<StockData> quotaAdapter;
	private CommonAdapter<StockData> stockAdapter;
	/**
	 * Both lists are created here and passed to their adapters, so refreshes clear and refill them
	 * in place.
	 */
	private List<StockData> quotaData = new ArrayList<StockData>();
	private List<StockData> stockData = new ArrayList<StockData>();
	
	// 上涨颜色
	private int riseColor = 0xFFFF4444;
	// 下跌颜色
	private int fallColor = 0xFF7BB704;
	
	/**
	 * True while the drag-sort list is shown; in that mode the search button acts as the confirm
	 * button.
	 */
	private boolean editMode = false;
	
	/**
	 * Moves a dragged row by removing it at from and inserting it at to, e.g. dragging index 0
	 * onto index 2 gives [B, C, A] from [A, B, C]; the new order is written to the database later
	 * by saveStockOrder.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				AnalyticsHelper.onEvent(getActivity(), "mk_click_drop_stock" );
				CustomStock item = (CustomStock) stockListAdapter.getItem(from);
				stockListAdapter.removeItem(from);
				stockListAdapter.insertItem(item, to);
			}
		}
	};
	
	/**
	 * Deletes the row at which from the database first, looking it up in customStocks by that
	 * index, and only then removes it from the adapter.
	 */
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			AnalyticsHelper.onEvent(getActivity(), "mk_click_del_stock" );
			try {
				dbManager.createTableIfNotExist(CustomStock.class);
				dbManager.delete(customStocks.get(which));
			} catch (DbException e) {
				e.printStackTrace();
			}
			stockListAdapter.removeItem(which);
			// add button
			searchButton.setVisibility( View.VISIBLE );
			// With nothing left to reorder, edit mode is left, which also hides the edit button.
			if( customStocks.isEmpty() ){
				setEditMode(false);
			}
		}
	};
	
	/**
	 * Registered against the activity in onCreate and unregistered in onDestroy; only the
	 * "update.widget" action triggers a refresh.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			if( "com.fendarex.market.update.widget".equals( intent.getAction() )){
				refreshHandler.sendEmptyMessage(1);
			}
		}
	};
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * refreshData and its notifyDataSetChanged calls run there; the message code is ignored.
	 */
	private Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshData();
		}
	};
	
	/**
	 * Runs the same two queries as onCreate: status 0 rows become index quotes, nonzero status
	 * rows become stocks ordered by status, both limited to type 0. If a query throws, its list
	 * stays cleared and the adapters are still notified.
	 */
	private void refreshData(){
		try {
			quotaData.clear();
			quotaData.addAll( dbManager.findAll( Selector.from(StockData.class).where("status", "=", 0).and("type", "=", 0) ));
			
			stockData.clear();
			stockData.addAll( dbManager.findAll( Selector.from(StockData.class).where("status", "!=", 0).and("type", "=", 0).orderBy("status")));
			
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		quotaAdapter.notifyDataSetChanged();
		stockAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Expects onCreate to have run first, since it attaches stockListAdapter built there.
		View rootView = inflater.inflate(R.layout.fragment_coustom_layout, null);
		ViewUtils.inject(this, rootView);
		
		editButton = (ImageView) rootView.findViewById(R.id.iv_edit);
		marketLayout = (LinearLayout) rootView.findViewById(R.id.market_layout);
		quotaList = (RecyclerView) rootView.findViewById(R.id.quota_list);
		stockList = (RecyclerView) rootView.findViewById(R.id.stock_list);
		
		dragListView.setAdapter(stockListAdapter);
		dragListView.setDropListener( dropListener );
		dragListView.setRemoveListener( removeListener );
		dragListView.setDragEnabled( true );
		dragListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent( getActivity(), StockDetailActivity.class );
				// Position indexes customStocks directly, so the drag list's rows must match that
				// list one to one.
				String code = customStocks.get(position).getQcode();
				intent.putExtra("qcode", code);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);
			}
		
		});
		
		// Must follow the findViewById calls above, because initAdapters attaches layout managers
		// to quotaList and stockList.
		initAdapters();
		
		return rootView;
	}
	
	private void initAdapters(){
		quotaAdapter = new CommonAdapter<StockData>(getActivity(), R.layout.item_quota_list, quotaData) {
			
			@Override
			public void convert( RecyclerViewHolder helper, final StockData stock){
				
				helper.setText(R.id.tv_name, stock.getName());
				helper.setText(R.id.tv_price, stock.getCurrentPrice() );
				helper.setText(R.id.tv_gain, stock.getGain() );
				helper.setText(R.id.tv_gains, stock.getGains() );
				
				// 涨跌情况
				int textColor = riseColor;
				if( stock.getGains().startsWith("-") ){
					textColor = fallColor;
				}
				helper.setTextColor(R.id.tv_price, textColor );
				helper.setTextColor(R.id.tv_gain, textColor );
				helper.setTextColor(R.id.tv_gains, textColor );
				
				helper.setOnClickListener(R.id.quota_item_layout, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent( getActivity(), StockDetailActivity.class );
						String cid = stock.getCid();
						intent.putExtra("qcode", cid);
						// The "quota" flag tells the detail screen the code is an index; the stock
						// list's click leaves it out.
						intent.putExtra("quota", true );
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivity(intent);
					}
				});
			}
		};
		
		stockAdapter = new CommonAdapter<StockData>( getActivity(), R.layout.item_stock_list, stockData ) {
			@Override
			public void convert(RecyclerViewHolder helper, final StockData stock) {
				
				helper.setText(R.id.stock_name, stock.getName() );
				// Drops the first two characters of the cid, so a cid of "ab123456" is shown as
				// "123456"; a cid shorter than two characters would throw.
				helper.setText(R.id.stock_code, stock.getCid().substring(2) );
				helper.setText(R.id.stock_price, stock.getCurrentPrice() );
				helper.setText(R.id.stock_gains, stock.getGains() );
				helper.setText(R.id.stock_gain, stock.getGain() );
				helper.setText(R.id.stock_price_h, stock.getHighestPrice() );
				helper.setText(R.id.stock_price_l, stock.getLowestPrice() );
				
				int textColor = riseColor;
				if( stock.getGains().startsWith("-") ){
					textColor = fallColor;
				}
				helper.setTextColor(R.id.stock_price, textColor );
				helper.setTextColor(R.id.stock_gains, textColor );
				helper.setTextColor(R.id.stock_gain, textColor );
				
				// High and low prices are coloured against the previous price parsed as floats,
				// with a tie counting as a rise; a non-numeric price string throws
				// NumberFormatException.
				if( Float.valueOf(stock.getHighestPrice()) >= Float.valueOf(stock.getPastPrice()) ){
					helper.setTextColor(R.id.stock_price_h, riseColor );
				} else {
					helper.setTextColor(R.id.stock_price_h, fallColor );
				}
				if( Float.valueOf(stock.getLowestPrice()) >= Float.valueOf(stock.getPastPrice()) ){
					helper.setTextColor(R.id.stock_price_l, riseColor );
				} else {
					helper.setTextColor(R.id.stock_price_l, fallColor );
				}
				
				helper.setOnClickListener(R.id.list_item_layout, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent( getActivity(), StockDetailActivity.class );
						String cid = stock.getCid();
						intent.putExtra("qcode", cid);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivity(intent);
					}
				});
			}
		};
		
		quotaList.setLayoutManager(new GridLayoutManager( getActivity(), 4 ) );
		quotaList.setAdapter(quotaAdapter);
		stockList.setLayoutManager( new LinearLayoutManager( getActivity(), LinearLayoutManager.VERTICAL, false ));
		stockList.addItemDecoration(new DividerItemDecoration( getActivity(), DividerItemDecoration.VERTICAL) );
		stockList.setAdapter(stockAdapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Creating the list and adapter here, before any view exists, lets onCreateView attach the
		// adapter and lets onResume reload into the same list.
		customStocks = new ArrayList<CustomStock>();
		
		dbManager = MarketApp.getDb();
		stockListAdapter = new CustomStockAdapter( getActivity(), customStocks );
		
		IntentFilter filter = new IntentFilter();
		filter.addAction( "com.fendarex.market.update.widget" );
		// Paired with the unregisterReceiver call in onDestroy; both use getActivity().
		getActivity().registerReceiver( updateReceiver, filter);
		
		// Fills the lists before initAdapters runs, so no notify is needed here.
		try {
			quotaData.clear();
			quotaData.addAll( dbManager.findAll( Selector.from(StockData.class).where("status", "=", 0).and("type", "=", 0) ));
			
			stockData.clear();
			stockData.addAll( dbManager.findAll( Selector.from(StockData.class).where("status", "!=", 0).and("type", "=", 0).orderBy("status")));
			
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver( updateReceiver );
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the fragment persists the current order; showing it enforces the 30-stock cap on
		// the add button.
		if( hidden ){
			saveStockOrder();
		} else {
			// 当股票的数据量超过30个的时候就把添加按钮给隐藏掉
			if( customStocks.size() >= 30 ){
				searchButton.setVisibility( View.GONE );
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database on every resume so stocks added on the search screen appear,
		// then applies the 30-stock cap.
		loadCustomStocks();
		stockListAdapter.notifyDataSetChanged();
		updateQuotaConfig();
		if( customStocks.size() >= 30 ){
			searchButton.setVisibility( View.GONE );
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Restores the user's quota set before saving order, undoing the set installed by
		// updateQuotaConfig in onResume.
		resetQuotaConfig();
		saveStockOrder();
	}
	
	/** 更新指数数据配置 */
	private void updateQuotaConfig(){
		// Always uses entry 0 of the array, regardless of the user's setting. Each entry is a
		// comma-separated list of codes, so "a,b,c" becomes three type-5 SynUnit rows after all
		// existing type-5 rows are deleted.
		String[] quotaArray = getResources().getStringArray( R.array.pref_quota_list_values );
		String quotaValues = quotaArray[0];
		String[] codes = quotaValues.split(",");
		
		try {
			dbManager.delete(SynUnit.class, WhereBuilder.b("type", "=", 5) );
			for( String string: codes ){
				SynUnit unit = new SynUnit(5);
				unit.setCode(string);
				dbManager.saveOrUpdate(unit);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent( "com.fendarex.market.update.config" );
		getActivity().sendBroadcast( intent );
	}

	/** 恢复用户之前的设定 */
	private void resetQuotaConfig(){
		// Same rewrite as updateQuotaConfig, but takes the entry chosen by AppSettings' quota
		// index, so that index must be within the array bounds.
		String[] quotaArray = getResources().getStringArray( R.array.pref_quota_list_values );
		String quotaValues = quotaArray[ AppSettings.getInstance().getQuotaIndex() ];
		String[] codes = quotaValues.split(",");
		
		try {
			dbManager.delete(SynUnit.class, WhereBuilder.b("type", "=", 5) );
			for( String string: codes ){
				SynUnit unit = new SynUnit(5);
				unit.setCode(string);
				dbManager.saveOrUpdate(unit);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent( "com.fendarex.market.update.config" );
		getActivity().sendBroadcast( intent );
	}
	
	/** 保存股票的排列顺序 */
	private void saveStockOrder(){
		// An empty list writes nothing and sends no broadcast, so deleting the last stock relies
		// on the delete in removeListener rather than on this save.
		if( customStocks == null || customStocks.isEmpty() ){
			return;
		}
		// Position becomes status, so [X, Y, Z] are saved with status 0, 1 and 2 and come back in
		// that order from loadCustomStocks.
		for( int i = 0; i < customStocks.size(); i++ ){
			customStocks.get(i).setStatus(i);
		}
		try {
			dbManager.createTableIfNotExist( CustomStock.class );
			dbManager.saveOrUpdateAll( customStocks );
		} catch (DbException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent( "com.fendarex.market.update.config" );
		getActivity().sendBroadcast( intent );
	}
	
	/** 从数据库中加载自选股的列表 */
	private void loadCustomStocks(){
		// If the query fails, stocks stays null and the current list contents are kept unchanged.
		List<CustomStock> stocks = null;
		try {
			dbManager.createTableIfNotExist(CustomStock.class);
			stocks = dbManager.findAll( Selector.from(CustomStock.class)
							.orderBy("status"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		if( stocks != null ){
			customStocks.clear();
			customStocks.addAll(stocks);
		}
	}
	
	@OnClick( R.id.btn_search)
	public void btnSearchClick( View view ){
		// In edit mode this button shows the confirm image and simply leaves edit mode; otherwise
		// the current order is saved before opening search.
		if( editMode ){
			setEditMode(false);
		} else {
			Log.d(TAG, "add stock!");
			saveStockOrder();
			Intent intent = new Intent( getActivity(), SearchActivity.class );
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult( intent, 1 );
		}
	}
	
	@OnClick( R.id.iv_edit )
	public void btnEditClick( View view ) {
		setEditMode(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if( resultCode == Activity.RESULT_OK && requestCode == 1 ){
			// Records the watchlist size after a successful search; it is customStocks as last
			// loaded, since the reload happens in onResume.
			AnalyticsHelper.onEvent( getActivity(), "mk_custom_stock", customStocks.size() );
		}
	}
	
	private void setEditMode( boolean mode ){
		
		editMode = mode;
		if( editMode ){
			// Entering edit mode reloads from the database so the drag list starts from the stored
			// order.
			loadCustomStocks();
			stockListAdapter.notifyDataSetChanged();
			dragListView.setVisibility( View.VISIBLE );
			marketLayout.setVisibility( View.GONE );
			searchButton.setImageResource( R.drawable.t_ok_selector );
			editButton.setVisibility( View.GONE );
		} else {
			marketLayout.setVisibility( View.VISIBLE );
			dragListView.setVisibility( View.GONE );
			searchButton.setImageResource( R.drawable.t_search_selector );
			if( customStocks.isEmpty() ){
				editButton.setVisibility( View.GONE );
			} else {
				editButton.setVisibility( View.VISIBLE );
			}
			// Leaving edit mode writes the drag-list order back to the database.
			saveStockOrder();
		}
	}
	
}
