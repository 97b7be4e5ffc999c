/*
 * Hosts the main screen: three tabs backed by fragments (news, custom stocks, settings), switched
 * by a bottom radio group, plus a list of RSS feeds. onCreate starts the update and push SDKs,
 * MarketService and the community SDK. On a fresh start it adds the settings fragment; after
 * recreation it finds the existing fragments by tag and restores the saved tab index. selectTab
 * hides fragments, creates them on demand and shows the chosen one, keeping the radio buttons in
 * step. Clicks in the RSS list reach the news fragment through RssPositionListener once that
 * fragment has registered.
 */
package com.fendarex.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fendarex.market.MarketService;
import com.fendarex.market.R;
import com.fendarex.market.adapter.TitleListAdapter;
import com.fendarex.market.fragment.CustomStockFragment;
import com.fendarex.market.fragment.MainNewsFragment;
import com.fendarex.market.fragment.SettingFragment;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.FeedReader;
import com.fendarex.market.util.PrefsHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * 程序的主界面
 */
public class MainActivity extends FragmentActivity implements
        RadioGroup.OnCheckedChangeListener {

    /**
     * Implemented by the news fragment, which hands itself to setPositionListener when it is
     * created. It receives the row index clicked in the RSS list.
     */
    public interface RssPositionListener {
        public void onPositionSelected(int pos);
    }

    @ViewInject(R.id.rg_bottom_bar)
    protected RadioGroup bottomBar;
    
    @ViewInject(R.id.btn_news)
    protected RadioButton newsButton;
    
    @ViewInject(R.id.btn_custom)
    protected RadioButton customButton;
    
    @ViewInject(R.id.btn_setting)
    protected RadioButton settingButton;
    
    private RadioButton[] tabButtons = null;
    /**
     * On a fresh launch the default tab is 1, the custom-stock tab, unless the intent sets
     * from_widget.
     */
    private int position = 1; // 当前选择的fragment位置
    private FragmentManager fragmentManager;
    /**
     * Indexes 0, 1 and 2 are news, custom and settings, matching the order of tabButtons and the
     * tags used in selectTab; a slot stays null until its fragment is created.
     */
    private Fragment fragments[] = new Fragment[3];
    
    private RssPositionListener positionListener = null;
    
    @ViewInject(R.id.lv_rss_list)
    private ListView rssList;
    
    private static final String TAG = MainActivity.class.getSimpleName();

    public void setPositionListener(RssPositionListener listener) {
        positionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UmengUpdateAgent.setDefault();
		UmengUpdateAgent.update(this);
		
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        mPushAgent.onAppStart();

        setContentView(R.layout.activity_main_layout);
        ViewUtils.inject(this);
        // If the feed names cannot be read, the list is left without an adapter and the rest of
        // setup still runs.
        try {
            rssList.setAdapter(new TitleListAdapter(this, FeedReader.getFeedNames(this)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent service = new Intent(this, MarketService.class);
        service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(service);
        CommunityFactory.getCommSDK(getApplicationContext()).initSDK(getApplicationContext());
        
        fragmentManager = getSupportFragmentManager();
        
        // On a fresh start only settings is added here; news and custom are built by selectTab
        // when first picked. After recreation the manager already holds the fragments, so they are
        // looked up by the tags they were added with. One that was never created before the save
        // comes back null and is built later.
        if (savedInstanceState == null) {
            fragments[2] = new SettingFragment();
            fragmentManager.beginTransaction().add(R.id.content_layout, fragments[2], "setting").commit();
        } else {
            fragments[0] = fragmentManager.findFragmentByTag("news");
            fragments[1] = fragmentManager.findFragmentByTag("custom");
            fragments[2] = fragmentManager.findFragmentByTag("setting");
            position = savedInstanceState.getInt("pos", position);
        }
        
        tabButtons = new RadioButton[] {newsButton, customButton, settingButton};
        
        Intent intent = getIntent();
        boolean fromWidget = intent.getBooleanExtra("from_widget", false);
        
        // A widget launch forces the settings tab, overriding both the default and any restored
        // position.
        if (fromWidget) {
        	AnalyticsHelper.onEvent(this, "mk_click_setting");
        	position = 2;
        }
        
        bottomBar.setOnCheckedChangeListener(this);
        selectTab(position);
    }
    
    @OnItemClick(R.id.lv_rss_list)
    private void itemClick(AdapterView<?> parent, View view, int pos, long id) {
    	// The event is logged for every click, including the ones ignored below.
    	AnalyticsHelper.onEvent(this, "mk_click_Rss_pos");
    	
    	// positionListener is set once the news fragment is created. Before that a click is ignored
    	// and the position is not stored.
    	if (positionListener != null) {
        	positionListener.onPositionSelected(pos);
        	PrefsHelper.putInt(this, "RSS_POS", pos);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	switch (checkedId) {
		case R.id.btn_news:
			selectTab(0);
			break;
			
		case R.id.btn_custom:
			selectTab(1);
			break;
			
		case R.id.btn_setting:
			selectTab(2);
			break;
		}
    }
    
    /**
     * Unchecks every button and hides every existing fragment in one transaction. If the target
     * slot is empty it creates that fragment with its tag, then shows it and checks its button.
     * Example: on a fresh launch slot 2 holds settings, so selectTab(1) hides settings, adds a new
     * CustomStockFragment tagged custom and shows it. pos must be 0, 1 or 2, or the array access
     * fails.
     */
    public void selectTab(int pos) {
    	position = pos;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
        	tabButtons[i].setChecked(false);
            if (fragments[i] != null) {
                ft.hide(fragments[i]);
            }
        }
        
        if (fragments[pos] == null) {
            if (pos == 0) {
                fragments[pos] = new MainNewsFragment();
                ft.add(R.id.content_layout, fragments[pos], "news");
            } else if (pos == 1) {
                fragments[pos] = new CustomStockFragment();
                ft.add(R.id.content_layout, fragments[pos], "custom");
            } else {
                fragments[pos] = new SettingFragment();
                ft.add(R.id.content_layout, fragments[pos], "setting");
            }
        }
        ft.show(fragments[pos]);
        tabButtons[pos].setChecked(true);
        ft.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under pos, the key onCreate reads back on recreation.
        outState.putInt("pos", position);
        super.onSaveInstanceState(outState);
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
