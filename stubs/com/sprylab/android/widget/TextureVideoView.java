package com.sprylab.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Stand-in for com.sprylab.android.widget.TextureVideoView (texturevideoview, not served by Maven
 * Central): a plain VideoView with the two calls PreviewDialog makes besides VideoView's own,
 * stopPlayback() and resume().
 */
public class TextureVideoView extends VideoView
{
	public TextureVideoView(Context context)
	{
		super(context);
	}

	public TextureVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void stopPlayback()
	{
		super.stopPlayback();
	}

	@Override
	public void resume()
	{
		super.resume();
	}
}
