package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Layout that adds an indicator line to the bottom of the selected tab.
 * The indicator position depends on the scroll percentage between the
 * currently selected page and the next page.
 * @see TabBar
 */
public final class TabBarLayout extends LinearLayout {
	private final Paint paint;
	private final float indicatorHeight;
	private int selectedPosition;
	private float positionOffset;

	public TabBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		indicatorHeight = FileUtils.getThemeDimension((Activity) context, R.attr.tabIndicatorHeight);

		paint = new Paint();
		paint.setColor(FileUtils.getThemeColor((Activity) context, R.attr.colorAccent));
	}

	/**
	 * Offset is the fraction from 0 to 1 that the pager has moved from position towards position +
	 * 1.
	 */
	protected void setScrollPosition(int position, float offset) {
		selectedPosition = position;
		positionOffset = offset;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		View currentTab = getChildAt(selectedPosition);
		// Worked example: with offset 0.5 and tabs 100 and 200 px wide starting at 0, the
		// indicator runs from 50 to 50 + 50 + 100 = 200.
		float startX = currentTab.getLeft() + positionOffset * currentTab.getWidth();
		float endX;
		// A zero offset skips the next tab, which may not exist when the last page is selected.
		if (positionOffset == 0f)
			endX = startX + currentTab.getWidth();
		else
			endX = startX + (1f - positionOffset) * currentTab.getWidth()
				+ positionOffset * getChildAt(selectedPosition + 1).getWidth();
		canvas.drawRect(startX, getHeight() - indicatorHeight, endX, getHeight(), paint);
	}
}
