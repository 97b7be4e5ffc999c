package com.fendarex.market.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 自定义实现懒加载的Fragment
 */
public abstract class LazyFragment extends Fragment {
	protected boolean loaded = false;
	protected boolean visible = false;
	protected boolean initialized = false;
	
	protected View rootView = null;
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if( hidden == false && loaded == false ){
			loaded = true;
			onLazyLoad();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A fragment shown without ever being hidden gets no onHiddenChanged(false). Once the
		// hide/show transactions committed with its add have run, the visible one loads here.
		getView().post(new Runnable() {
			public void run() {
				if (!isHidden() && !loaded) {
					onHiddenChanged(false);
				}
			}
		});
	}
	
	/**
	 * Lazy loading for the fragment when the fragment become visible for the
	 * first time.
	 */
	protected abstract void onLazyLoad();
}
