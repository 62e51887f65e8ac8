package com.melvenia.ftpclientlibrary;

/**
 * A base fragment to be hosted in the {@link MainActivity}.
 *
 */
public abstract class BaseMainFragment extends AppFragment {

	/**
	 * Schedules a task to run on the {@link MainActivity}.
	 * 
	 * @param callback
	 *            the callback to run
	 * @param checkReady
	 *            passed on to the scheduling of the task
	 */
	protected final void runOnMainActivity(final MainActivityCallback callback, final boolean checkReady) {
		// The callback runs inside runOnActivity, so getMainActivity is read at run time.
		runOnActivity(new Runnable() {
			@Override
			public void run() {
				callback.onMainActivity(getMainActivity());
			}
		}, checkReady);
	}

	public final MainActivity getMainActivity() {
		// Null when not attached; throws if the host is not a MainActivity.
		return (MainActivity)getActivity();
	}
	
	public final void showStatusIcon() {
		ClientApplication.getInstance().getNotificationHelper().hideNotification(R.drawable.ic_stat_notify);
	}
	
	/**
	 * @return {@code true} if the drawer of the hosting activity is visible,
	 *         {@code false} if it is not or there is no activity
	 */
	protected boolean isMainActivityReady() {
		MainActivity activity = getMainActivity();
		// A missing activity counts as not ready.
		return activity != null ? activity.isDrawerVisible() : false;
	}

	/**
	 * @return {@code true} if the hosting activity is locked, {@code false}
	 *         if it is not or there is no activity
	 */
	protected final boolean isMainActivityLocked() {
		MainActivity activity = getMainActivity();
		return activity != null ? activity.isFocused() : false;
	}

	/**
	 * Registers this fragment with the hosting {@link MainActivity}, if any.
	 */
	protected final void registerWithMainActivity() {
		MainActivity activity = getMainActivity();
		if (activity != null) {
			activity.onFragmentAttached(this);
		}
	}
}
