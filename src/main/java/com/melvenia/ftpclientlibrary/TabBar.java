package com.melvenia.ftpclientlibrary;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontally scrolling tab bar that is linked to a {@link ViewPager}.
 * Its only child is a {@link TabBarLayout} that holds one view per page.
 */
public final class TabBar extends HorizontalScrollView {
	private ViewPager viewPager;
	private TabBarLayout layout;

	/**
	 * Scrollbars are hidden and the viewport is filled so that a few tabs still stretch across the
	 * whole width.
	 */
	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
	}

	/**
	 * Must be called after inflation, since the first child has to be a TabBarLayout with one
	 * child per pager page.
	 */
	public void setViewPager(final ViewPager newViewPager) {
		viewPager = newViewPager;

		// The first child holds the tabs
		layout = (TabBarLayout) getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					viewPager.setCurrentItem(layout.indexOfChild(view), false);
				}
			});
		}

		// Marks the initial tab directly because the page change listener only fires on later
		// changes.
		layout.getChildAt(newViewPager.getCurrentItem()).setSelected(true);

		// Add callback to update tab bar when user scrolls pager
		newViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg) { }

			@Override
			public void onPageSelected(int arg) {
				View toView = null;
				for (int i = 0; i < layout.getChildCount(); i++) {
					View child = layout.getChildAt(i);
					boolean isSelected = i == arg;
					child.setSelected(i == arg);
					if (isSelected) toView = child;
				}

				// Center the selected tab
				if (toView != null)
					smoothScrollTo(toView.getLeft() - (getWidth() - toView.getWidth()) / 2, 0);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				layout.setScrollPosition(position, positionOffset);
			}
		});
	}
}
