/*
 * Common base for the app's screens. It applies the stored theme before creation, keeps focus,
 * stop and destroy state as flags, sends entry through the password screen when a challenge is
 * set, and shows themed Snackbars and one showcase tip at a time. Tips chain together: gaining
 * window focus or clicking a tip calls showPendingTour, which clears any current tip. If tips are
 * enabled and the screen is still alive, it then calls the onPostTour hook, which subclasses
 * override to show their next tip.
 */
package com.melvenia.ftpclientlibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Theme names are resolved from resources once, when the class loads; the light theme name
	 * comes from IntentKeys instead.
	 */
	private static final String darkThemeName = FileUtils.getResString(R.string.theme_dark);
	private static final String lightDabThemeName = FileUtils.getResString(R.string.theme_light_dab);

	private boolean hasFocus;
	private boolean stopped;
	private boolean destroyed;

	private com.github.amlcurran.showcaseview.ShowcaseView showcaseView;

	/** The current Snackbar being displayed. */
	private Snackbar snackbar;

	public boolean isFocused() {
		return hasFocus;
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Maps the stored theme name to a style, and must run before super.onCreate so views are
	 * inflated with that style; any name other than the three recognised ones throws.
	 */
	private void applyTheme() {
		String theme = ClientApplication.getInstance().getSettings().getTheme();
		if (theme.equals(darkThemeName)) {
			setTheme(R.style.darkTheme);
		} else if (theme.equals(IntentKeys.themeLight)) {
			setTheme(R.style.lightTheme);
		} else if (theme.equals(lightDabThemeName)) {
			setTheme(R.style.lightDarkActionBarTheme);
		} else if (!theme.equals(darkThemeName)) {
			throw new RuntimeException();
		}
	}

	/**
	 * Hides the tip and drops the reference, which lets showShowcase build a new one.
	 */
	private void dismissShowcase() {
		if (showcaseView != null) {
			showcaseView.hide();
			showcaseView = null;
		}
	}

	/**
	 * Routes the framework call to the support library version so the AppCompat action bar menu is
	 * rebuilt.
	 */
	@Override
	public void invalidateOptionsMenu() {
		supportInvalidateOptionsMenu();
	}

	public void showSnackbarRes(int resId, int time) {
		showSnackbar(getString(resId), time, false, null, null);
	}

	/**
	 * Reports the flag kept by onCreate and onDestroy instead of the platform's own state.
	 */
	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Does nothing while a tip is already showing or when the provider returns no view. Hiding the
	 * tip stores true under key in settings.
	 */
	public void showShowcase(final ViewProvider view, final String key, final int type) {
		if (showcaseView == null) {
			final View view2 = view.getView();
			if (view2 != null) {
				showcaseView = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(this)
					.withMaterialShowcase()
					.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(view2))
					.setStyle(R.style.showcase)
					.setContentText(type)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clicking dismisses this tip and asks for the next pending one.
							dismissShowcase();
							showPendingTour();
						}
					})
					.setShowcaseEventListener(new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
						@Override
						public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
							ClientApplication.getInstance().getSettings().setBooleanPreference(key, true);
						}
						@Override
						public void onShowcaseViewTouchBlocked(MotionEvent event) {
						}

						@Override
						public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
						}

						@Override
						public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
						}
					})
					.build();
				showcaseView.show();
			}
		}
	}

	/**
	 * The new Handler is bound to the calling thread's looper, so the tip is shown on that thread
	 * after delay milliseconds.
	 */
	public void showShowcaseDelayed(final ViewProvider view, final String key, final int type, int delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showShowcase(view, key, type);
			}
		}, delay);
	}

	/**
	 * The URI comes from the help_uri_d_s resource, formatted with the app's version code and then
	 * the given version; if no app can open it, a long toast is shown instead.
	 */
	public void openHelp(String version) {
		try {
			int versionCode = ClientApplication.getInstance().getVersionCode();
			String uri = FileUtils.getString2(R.string.help_uri_d_s, versionCode, version);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException ex) {
			FileUtils.showToastRes(R.string.activity_not_found, Toast.LENGTH_LONG);
		}
	}

	public void showMessage(String message, int duration) {
		showSnackbar(message, duration, false, null, null);
	}

	/**
	 * With update true and an existing Snackbar, only its text and duration change. Otherwise a
	 * new one is built, anchored to R.id.layout or to the content root when the layout has no such
	 * view, and coloured from theme attributes.
	 */
	public void showSnackbar(String message, int duration, boolean update, String buttonText, View.OnClickListener listener) {
		if (snackbar != null && update) {
			snackbar.setText(message);
			snackbar.setDuration(duration);
		} else {
			View view = findViewById(R.id.layout);
			if (view == null) {
				view = findViewById(android.R.id.content);
			}
			snackbar = Snackbar.make(view, message, duration);
			View view2 = snackbar.getView();
			int color = FileUtils.getThemeColor(this, R.attr.snackbarBackgroundColor);
			view2.setBackgroundColor(color);
			TextView textView = (TextView) view2.findViewById(R.id.snackbar_text);
			color = FileUtils.getThemeColor(this, android.R.attr.textColorPrimary);
			textView.setTextColor(color);
		}
		// An action button is added only when both the text and the listener are given.
		if (buttonText != null && listener != null) {
			snackbar.setAction(buttonText, listener);
		}
		snackbar.show();
	}

	protected Intent putPasswordExtra(Intent intent) {
		// Attaches the app's random key as a token, which requirePassword in the started screen
		// compares against.
		return intent.putExtra(IntentKeys.extraSecurityToken, ClientApplication.getInstance().getRandomKey());
	}

	/**
	 * Redirects to the password screen when a password is set and the activity
	 * was not started from within the app with the current token.
	 */
	protected boolean requirePassword() {
		boolean challenge = ClientApplication.getInstance().getSettings().hasChallenge();
		boolean mismatch;
		if (challenge) {
			// A screen reopened from history is always challenged, even when it carries a valid
			// token.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				mismatch = true;
			} else {
				if (getIntent().getExtras() == null) {
					mismatch = true;
				} else {
					byte[] token = getIntent().getExtras().getByteArray(IntentKeys.extraSecurityToken);
					// Arrays.equals treats a missing token (null) as unequal to the key, so a
					// launch without the extra is challenged.
					if (Arrays.equals(token, ClientApplication.getInstance().getRandomKey())) {
						mismatch = false;
					} else {
						mismatch = true;
					}
				}
			}
		} else {
			mismatch = false;
		}
		if (mismatch) {
			// The password screen gets the original action and data, plus this class under
			// extraTargetActivity; this screen finishes, and the returned true tells the caller
			// so.
			startActivity(new Intent(this, PasswordActivity.class)
				.setAction(getIntent().getAction())
				.setData(getIntent().getData())
				.putExtra(IntentKeys.extraTargetActivity, getClass()));
			finish();
		}
		return mismatch;
	}

	public void showPendingTour() {
		dismissShowcase();
		// No further tip is offered while the screen is finishing or destroyed, or when tips are
		// turned off in settings.
		if (!isFinishing() && ! destroyed && ClientApplication.getInstance().getSettings().isShowTips()) {
			onPostTour();
		}
	}

	/**
	 * Hook for subclasses to show their next tip; it does nothing by default.
	 */
	protected void onPostTour() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's locale, because a configuration change can reset it.
		FileUtils.applyLocale(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		applyTheme();
		// applyTheme runs before super.onCreate so the theme is in place before any view is
		// inflated.
		super.onCreate(savedInstanceState);
		destroyed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.hasFocus = hasFocus;
		// Gaining focus is the point at which a pending tip is offered.
		if (this.hasFocus) {
			showPendingTour();
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		if (ClientApplication.getInstance().getSettings().hasChallenge()) {
			// FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail while
			// a password challenge is set.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		// The locale is applied before inflation so that layout strings resolve in the chosen
		// language.
		FileUtils.applyLocale(this);
		super.setContentView(layoutResId);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The optional toolbar container is brought to the front so it draws above the content
		// inflated with it.
		View view = findViewById(R.id.toolbar_container);
		if (view != null) {
			view.bringToFront();
		}
	}

}
