/*
 * Animates a view's layout width and height from its size at construction toward target values.
 * Each frame it rewrites the view's LayoutParams and requests a new layout. A negative target
 * leaves that dimension unchanged.
 */
package com.melvenia.ftpclientlibrary;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that resizes a view.
 */
public class ResizeAnimation extends Animation {
	private View view;
	private int fromWidth;
	private int fromHeight;
	private int toWidth;
	private int toHeight;
	private ViewGroup.LayoutParams params;
	public ResizeAnimation(View view, int toWidth, int toHeight, long duration) {
		setDuration(duration);
		this.view = view;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
		// The start size is read now, so the view should already be laid out; before layout these
		// return 0.
		fromWidth = view.getWidth();
		fromHeight = view.getHeight();
		params = view.getLayoutParams();
		((View) view.getParent()).invalidate();
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Growing 100→300 at time 0.5 gives 100+100=200; shrinking 300→100 at 0.5 gives
		// 300−100=200.
		if(toWidth >= 0) {
			if(toWidth > fromWidth) {
				params.width = fromWidth + (int) ((toWidth - fromWidth) * interpolatedTime);
			}
			else {
				params.width = fromWidth - (int) ((fromWidth - toWidth) * interpolatedTime);
			}
		}
		if(toHeight >= 0) {
			if(toHeight > fromHeight) {
				params.height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
			}
			else {
				params.height = fromHeight - (int) ((fromHeight - toHeight) * interpolatedTime);
			}
		}
		view.requestLayout();
	}
}
