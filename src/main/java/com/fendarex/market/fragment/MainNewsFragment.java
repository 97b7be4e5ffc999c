/*
 * Hosts one HotNewsFragment page per item of a news feed chosen by position, with a tab strip
 * switching between them. onCreate starts from the position saved under "RSS_POS", and
 * MainActivity later calls onPositionSelected with a new position. loadTabs rebuilds the title and
 * page lists, setupTabs adds the pages to the container and binds the titles, and showTab hides
 * every page but one; loadTabs must run before setupTabs.
 */
package com.fendarex.market.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendarex.market.R;
import com.fendarex.market.activity.MainActivity;
import com.fendarex.market.util.FeedReader;
import com.fendarex.market.util.PrefsHelper;
import com.fendarex.market.widget.PagerSlidingTabStrip;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * 主界面新闻信息页面
 */
public class MainNewsFragment extends Fragment implements MainActivity.RssPositionListener {

	@ViewInject(R.id.tabs) private PagerSlidingTabStrip tabStrip;
	
	private FragmentManager fragmentManager;
	
	/**
	 * Raw list holding the "name" attribute of each feed item, in the same order as pageFragments.
	 */
	private List tabTitles;
	private List<HotNewsFragment> pageFragments;
	
	private int currentIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = getChildFragmentManager();
		((MainActivity) getActivity()).setPositionListener(this);
		// Registering as listener happens before the first load, and the cast requires the host
		// activity to be MainActivity.
		currentIndex = PrefsHelper.getInt(getActivity(), "RSS_POS", 0);
		
		tabTitles = new ArrayList<String>();
		// Pages restored after a recreate are listed so that loadTabs drops them.
		pageFragments = new ArrayList(fragmentManager.getFragments());
		
		try {
			loadTabs(currentIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mainnews_layout, null);
		ViewUtils.inject(this, rootView);
		
		setupTabs();
		
		return rootView;
	}

	@Override
	public void onPositionSelected(int position) {
		try {
			loadTabs(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setupTabs();
	}
	
	@OnClick(R.id.btn_menu)
	private void OnMenuClick( View sender ){
		// The rss list view is looked up in the activity, and its direct parent must be a
		// DrawerLayout for the cast to succeed.
		View rssList = getActivity().findViewById(R.id.lv_rss_list);
		((DrawerLayout) rssList.getParent()).openDrawer(rssList);
	}
	
	@SuppressWarnings("unchecked")
	private void loadTabs( int position ) throws Exception{
		// The feed is read before anything is cleared, so a failure here leaves the current tabs
		// and pages untouched.
		List<Element> elementList = FeedReader.getFeedItems( getActivity(), position);
		
		tabTitles.clear();
		
		// Every existing page is removed in one transaction before the list is rebuilt, so pages
		// from the previous feed do not stay in the container.
		if( !pageFragments.isEmpty() ){
			FragmentTransaction ft = fragmentManager.beginTransaction();
			for( int i = 0; i < pageFragments.size(); i++){
				ft.remove( pageFragments.get(i) );
			}
			ft.commit();
			pageFragments.clear();
		}
		
		for( Element element : elementList ){
			tabTitles.add( element.getAttributeValue("name") );
			// Each feed item yields one title and one page built from its "url" attribute, keeping
			// the two lists the same length.
			pageFragments.add(HotNewsFragment.newInstance(element.getAttributeValue("url")));
		}
	}
	
	private void setupTabs(){
		FragmentTransaction ft = fragmentManager.beginTransaction();
		for( int i = 0; i < pageFragments.size(); i++ ){
			// A failed loadTabs leaves the pages already added; they are not added twice.
			if( !pageFragments.get(i).isAdded() ){
				ft.add(R.id.news_tab_layout, pageFragments.get(i));
			}
		}
		ft.commit();

		tabStrip.setDataList(tabTitles);
		tabStrip.setTabListener(new PagerSlidingTabStrip.TabListener() {
			public void onTabClick(int index) {
				showTab(index);
			}
		});
		
		// Always resets to the first tab after binding titles.
		showTab(0);
	}
	
	/**
	 * Hides every page and shows only the page at index; an index past the end leaves all pages
	 * hidden.
	 */
	private void showTab( int index) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		for (int i = 0; i < pageFragments.size(); i++) {
			if (pageFragments.get(i) != null) {
				ft.hide(pageFragments.get(i));
			}
		}
		if (index < pageFragments.size() && pageFragments.get(index) != null) {
			ft.show(pageFragments.get(index));
		}
		ft.commit();
	}

}
