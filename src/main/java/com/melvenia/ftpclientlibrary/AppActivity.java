/*
 * Base activity that applies the chosen theme before creation, tracks its own destroyed, paused
 * and focused state, and offers shared helpers for password gating, snackbars and one-at-a-time
 * tips. Tips flow from a focus gain or a tip click through notifyUserInteraction, which hides any
 * current tip and then calls onShowTip when tips are enabled; subclasses override onShowTip to
 * call showTip. The password gate hands the launching intent to PasswordActivity unless that
 * intent carries the auth token as a true extra, which addAuthToken puts on outgoing intents.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public abstract class AppActivity extends AppCompatActivity {

	/**
	 * The tip currently on screen, or null; showTip builds one only while this is null, and
	 * hideTip clears it.
	 */
	private ShowcaseView showcaseView;
	/**
	 * Set true in onDestroy; notifyUserInteraction reads it so no tip is started on an activity
	 * that is already gone.
	 */
	private boolean destroyed;
	private boolean focused;
	private boolean paused;

	/**
	 * Last snackbar built, kept so showSnackbar can update it in place when reuse is asked for.
	 */
	private Snackbar snackbar;


	private void applyTheme() {

		final String theme = App.instance().getSettingsManager().getTheme();

		// Any stored theme value other than the three known constants throws, so a new theme needs
		// its own branch here.
		if(theme.equals(SettingsManager.THEME_DARK))
			setTheme(R.style.darkTheme);
		else if(theme.equals(SettingsManager.THEME_LIGHT))
			setTheme(R.style.lightTheme);
		else if(theme.equals(SettingsManager.THEME_LIGHT_DAB))
			setTheme(R.style.lightDarkActionBarTheme);
		else
			throw new RuntimeException();
	}


	private void hideTip() {

		if(showcaseView != null) {
			showcaseView.hide();
			showcaseView = null;
		}
	}


	@Override
	public void invalidateOptionsMenu() {	// relay

		supportInvalidateOptionsMenu();
	}


	public boolean isDestroyed() {	// Activity.isDestroyed() is only available in API >= 17

		return destroyed;
	}


	public boolean isFocused() {

		return focused;
	}


	public boolean isPaused() {

		return paused;
	}


	protected boolean checkPassword() {

		/*
		 * If a password is set, it must be asked for when the activity was launched from history or
		 * when the launching intent does not carry the auth token.
		 */

		boolean newInstance = App.instance().getSettingsManager().isPasswordSet() && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 || (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean(App.instance().getAuthToken(), false)));

		// When gating, the current intent's action and data go to PasswordActivity along with this
		// class, and this activity finishes, so a true result means the caller's activity is
		// already finishing.
		if(newInstance) {

			startActivity(new Intent(this, PasswordActivity.class).setAction(getIntent().getAction()).setData(getIntent().getData()).putExtra(PasswordActivity.EXTRA_TARGET_ACTIVITY, getClass()));
			finish();
		}

		return newInstance;
	}


	/**
	 * Marks an intent so the target activity's checkPassword lets it through; the extra's key is
	 * the app's auth token and its value is true.
	 */
	protected Intent addAuthToken(final Intent intent) {

		intent.putExtra(App.instance().getAuthToken(), true);

		return intent;
	}


	/**
	 * Any existing tip is hidden first, so at most one tip shows; onShowTip is skipped once the
	 * activity is finishing or destroyed, or when tips are turned off in settings.
	 */
	public void notifyUserInteraction() {

		hideTip();

		if(!isFinishing() && !destroyed) {
			if(App.instance().getSettingsManager().getShowTips()) {
				onShowTip();
			}
		}
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// The theme must be set before super.onCreate builds the window, so these two calls cannot
		// swap order.
		applyTheme();
		super.onCreate(savedInstanceState);

		destroyed = false;
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();

		destroyed = true;
	}


	@Override
	public void onPause() {

		super.onPause();

		paused = true;
	}


	@Override
	public void onResume() {

		super.onResume();

		paused = false;
	}


	protected void onShowTip() {

		// override as needed
	}


	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {

		// Gaining focus counts as user interaction, which is what first triggers onShowTip after
		// the window appears.
		focused = hasFocus;

		if(focused) {
			notifyUserInteraction();
		}
	}


	@Override
	public void setContentView(final int layoutResID) {

		super.setContentView(layoutResID);

		// The view with id toolbar in the new layout becomes the support action bar.
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        // An optional toolbar_container is raised above its siblings so it draws over them.
        View v = findViewById(R.id.toolbar_container);

        if(v != null) {
            v.bringToFront();
        }
	}


	public void showSnackbar(int text, int duration, boolean reuse) {

		showSnackbar(getString(text), duration, reuse, null, null);
	}


	public void showSnackbar(String text, int duration, boolean reuse) {

		showSnackbar(text, duration, reuse, null, null);
	}


	/**
	 * With reuse true and a snackbar already built, only text and duration change and the earlier
	 * styling stays; otherwise a new one is made and themed. An action is set only when both
	 * actionText and listener are given.
	 */
	public void showSnackbar(String text, int duration, boolean reuse, @Nullable String actionText, @Nullable View.OnClickListener listener) {

		if(snackbar == null || !reuse) {
			// prefer the layout view, fall back to the content root
			View rootView = findViewById(R.id.layout);

			if(rootView == null) {
				rootView = findViewById(android.R.id.content);
			}

			snackbar = Snackbar.make(rootView, text, duration);

			View view = snackbar.getView();
			// Background and text colours come from theme attributes, so the snackbar follows the
			// active theme.
			view.setBackgroundColor(Utils.getThemeColor(this, R.attr.snackbar_background_color));

			TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
			textView.setTextColor(Utils.getThemeColor(this, android.R.attr.textColorPrimary));
		} else {
			snackbar.setText(text);
			snackbar.setDuration(duration);
		}

		if(actionText != null && listener != null) {
			snackbar.setAction(actionText, listener);
		}

		snackbar.show();
	}


	public void showTip(final ShowcaseTarget target, final String id, final int tip, final int delay) {

		// The Handler posts to the calling thread's looper and runs the tip after delay
		// milliseconds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showTip(target, id, tip);
			}
		}, delay);
	}


	public void showTip(final ShowcaseTarget target, final String id, final int tip) {

        // A call while a tip is visible is ignored, as is a target whose view is null.
        if(showcaseView == null) {
	        final View view = target.getView();

	        if(view != null) {
                showcaseView = new ShowcaseView.Builder(this)
                        .withMaterialShowcase()
		                .setTarget(new ViewTarget(view))
                        .setStyle(R.style.showcase)
                        .setContentText(tip)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                // A click hides this tip and then calls notifyUserInteraction,
                                // which may start the next tip through onShowTip.
                                hideTip();
                                notifyUserInteraction();
                            }
                        })
                        .setShowcaseEventListener(new OnShowcaseEventListener() {
                            @Override
                            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                // When the tip hides, id is recorded as shown in settings.
                                App.instance().getSettingsManager().setTipShown(id, true);
                            }

                            @Override
                            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                                // NOP
                            }

                            @Override
                            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                                // NOP
                            }

                            @Override
                            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                                // NOP
                            }
                        })
                        .build();

                showcaseView.show();
	        }
        }
	}
}
