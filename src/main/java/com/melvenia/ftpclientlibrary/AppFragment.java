package com.melvenia.ftpclientlibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Base fragment: owns the dialog session, shown while the fragment is resumed, and queues work
 * for the hosting activity until it is there.
 */
public class AppFragment extends Fragment {

	private final DialogController session = new DialogController();
	/**
	 * Tasks waiting for the next resume. The attached flag is changed only while holding the lock
	 * on this list.
	 */
	private final ArrayList<Runnable> pending = new ArrayList<>();
	private boolean attached;

	public DialogController getSession() {
		return session;
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	public boolean isAttached() {
		return attached;
	}

	/**
	 * Retained, so the dialogs its session holds, and the screens' references to it, outlive a recreated activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Hosted headless by layouts (app_fragment), so it gives an empty view; screens override this.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		session.attach(getActivity());
		ArrayList<Runnable> runnables;
		// Setting attached and draining under one lock stops runOnActivity from queuing a task
		// after the drain. Such a task would otherwise wait until the following resume.
		synchronized (pending) {
			attached = true;
			runnables = new ArrayList<>(pending);
			pending.clear();
		}
		// Queued tasks run here on the UI thread, outside the lock, after the session has
		// reattached its dialogs.
		for (Runnable runnable : runnables) {
			runnable.run();
		}
	}

	@Override
	public void onPause() {
		// Cleared before the dialogs are dismissed, so tasks that arrive from now on are queued
		// instead of reaching the pausing activity.
		synchronized (pending) {
			attached = false;
		}
		session.dismissAll();
		super.onPause();
	}

	public void showDialog(BaseDialogFragment dialog) {
		session.addDialog(dialog);
	}

	public void dismissDialog(BaseDialogFragment dialog) {
		session.dismissDialog(dialog);
	}

	/**
	 * Runs the task on the UI thread of the hosting activity. While detached the task waits for
	 * the next resume, unless immediateOnly is set: then it is dropped.
	 */
	public void runOnActivity(Runnable runnable, boolean immediateOnly) {
		BaseActivity activity = null;
		synchronized (pending) {
			if (attached) {
				activity = getBaseActivity();
			}
			if (activity == null) {
				if (!immediateOnly) {
					pending.add(runnable);
				}
				return;
			}
		}
		// Posted outside the lock. While attached, a task goes through the activity, not the
		// queue.
		activity.runOnUiThread(runnable);
	}

	public void runOnActivity(final ActivityCallback callback, boolean immediateOnly) {
		runOnActivity(new Runnable() {
			@Override
			public void run() {
				// The activity is looked up when the task runs, not when it is queued.
				callback.onActivity(getBaseActivity());
			}
		}, immediateOnly);
	}

	public void setEmptyText(ListView listView, int messageResId) {
		FileUtils.setEmptyText(getActivity(), listView, messageResId);
	}

	public void showMessage(String message, int duration) {
		// Without an activity the message is dropped.
		BaseActivity activity = getBaseActivity();
		if (activity != null) {
			activity.showMessage(message, duration);
		}
	}

	/**
	 * Any user action goes on with the tips tour the activity holds back.
	 */
	public void onUserInteraction() {
		BaseActivity activity = getBaseActivity();
		if (activity != null) {
			activity.showPendingTour();
		}
	}

	/**
	 * @return true if the fragment handled the back key
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void onSaveState(Bundle outState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveState(outState);
	}
}
