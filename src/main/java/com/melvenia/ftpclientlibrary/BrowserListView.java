package com.melvenia.ftpclientlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public final class BrowserListView extends ListView {

	public BrowserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean awakenScrollBars() {
		// Overridden only to make the protected View method public.
		return super.awakenScrollBars();
	}

	/**
	 * Gets the current scroll position of the list view.
	 */
	public ScrollPosition getScrollPosition() {
		// Get the first visible item's view
		View view = getChildAt(0);
		// The top is the first visible child's pixel offset and can be negative. An empty list
		// gives (0, 0).
		return view != null
				? new ScrollPosition(getFirstVisiblePosition(), view.getTop())
				: new ScrollPosition(0, 0);
	}

	/**
	 * Sets the current scroll position of the list view.
	 */
	public void setScrollPosition(ScrollPosition scrollPosition) {
		// Restores the position and pixel offset saved by getScrollPosition.
		setSelectionFromTop(scrollPosition.getPosition(), scrollPosition.getTop());
	}
}
