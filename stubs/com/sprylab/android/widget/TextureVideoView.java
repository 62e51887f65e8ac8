package com.sprylab.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Stand-in for com.sprylab.android.widget.TextureVideoView (texturevideoview, not served by Maven
 * Central): a plain VideoView, inflated from preview_video; PreviewDialog calls only VideoView's
 * own methods on it.
 */
public class TextureVideoView extends VideoView
{
	/**
	 * A SurfaceView-based VideoView here, unlike the library class, which draws on a TextureView.
	 */
	public TextureVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
