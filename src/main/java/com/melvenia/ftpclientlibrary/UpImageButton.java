/*
 * An image button that fades its drawable to alpha 64 (out of 255) when disabled and back to full
 * when enabled, reapplied on every drawable state change.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button view that dims itself when it's disabled, and restores the state accordingly.
 */
public final class UpImageButton extends ImageButton {
	private static final int ALPHA_DISABLED = 64;
	private static final int ALPHA_ENABLED = 255;
	public UpImageButton(Context context) {
		super(context);
		init();
	}
	public UpImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public UpImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if(isEnabled()) {
			getDrawable().setAlpha(ALPHA_ENABLED);
		}
		else if(!isPressed()) {
			getDrawable().setAlpha(ALPHA_DISABLED);
		}
	}
	private void init() {
		// Mutating gives this button its own drawable state, so alpha changes do not affect other
		// users of the same drawable.
		setImageDrawable(getDrawable().mutate());
	}
}
