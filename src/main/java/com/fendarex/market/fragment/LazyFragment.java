/*
 * Fragment base class that calls onLazyLoad exactly once, on the first onHiddenChanged call that
 * reports the fragment as shown. rootView is held for subclasses to reuse.
 */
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
		// loaded is set before the call, so a failing onLazyLoad is never retried.
		if( hidden == false && loaded == false ){
			loaded = true;
			onLazyLoad();
		}
	}
	
	/**
	 * Lazy loading for the fragment when the fragment become visible for the
	 * first time.
	 */
	protected abstract void onLazyLoad();
}
