/*
 * Base for lazily loaded pages inside a StickyNavLayout: when a page becomes visible, it gives its
 * rootView to the layout from the provider.
 */
package com.fendarex.market.fragment;

import com.fendarex.market.widget.StickyNavLayout;

public abstract class StickyNavChildFragment extends LazyFragment {

    private StickyNavProvider navProvider;

    public interface StickyNavProvider {
        public StickyNavLayout getStickyNavLayout();
    }


    public void setStickyNavProvider(StickyNavProvider provider) {
        navProvider = provider;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            if (navProvider != null) {
                navProvider.getStickyNavLayout().setInnerScrollView(rootView);
            }
        }

        super.onHiddenChanged(hidden);
    }

}
