/*
 * Base for fragments shown as pager tabs. It keeps a nested busy counter that shows or hides the
 * view with id progress_bar, sends log entries to the tab at position 4, and passes snackbars and
 * notifications to the hosting MainActivity. Subclasses supply the title, the action menu and
 * action handling. A busy state set before the view exists is applied in onViewCreated.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class TabFragment extends MainFragment {

    /**
     * Count of setBusy(true) calls not yet matched by setBusy(false); it must never go below zero.
     */
    private int busyCount;
    private View busyView;

    @Nullable
    protected <T extends TabFragment> T findFragment(int position) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)
            return null;
        // Finds the tab by a tag of the form "android:switcher:<pager id>:<position>". The cast is
        // unchecked, so a wrong T fails only where the caller uses the result.
        return (T) fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    public boolean isBusy(boolean checkShow) {
        boolean busy;
        if (busyCount > 0) {
            // When checkShow is set, the user also sees a snackbar naming this tab's title.
            if (checkShow)
                showBusyMessage();
            busy = true;
        } else
            busy = false;
        return busy;
    }

    public boolean isSelectedTab() {
        MainActivity activity = getMainActivity();
        return activity != null ? activity.isSelectedTab(this) : false;
    }

    private void log(LogEntry logEntry) {
        // The fragment at position 4 is cast to LogFragment. If it is not attached, the entry is
        // dropped silently.
        LogFragment logFragment = (LogFragment) findFragment(4);
        if (logFragment != null)
            logFragment.log(logEntry);
    }

    public void log(LogEntry.Type type, int messageRes, Object... args) {
        log(new LogEntry(type, Utils.formatString(messageRes, args)));
    }

    public void log(int messageRes, Object... args) {
        log(LogEntry.Type.GENERAL, messageRes, args);
    }

    public void onShowTip(MainActivity activity, SettingsManager settings) {}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        busyView = view.findViewById(R.id.progress_bar);
        // Applies work started before the view existed, since setBusy skips the view while
        // busyView is null.
        if (busyCount > 0)
            busyView.setVisibility(View.VISIBLE);
    }

    public abstract void populateActionMenu(Menu menu, MenuInflater inflater);

    protected abstract int getTitleRes();

    public abstract void handleAction(int itemId);

    public void refreshActionBar() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null)
            mainActivity.refreshActionBar();
    }

    public void setBusy(boolean busy) {
        if (busy)
            busyCount++;
        else {
            busyCount--;
            // An unbalanced release throws AssertionError after the count has already dropped.
            if (busyCount < 0)
                throw new AssertionError();
        }
        if (busyView != null) {
            // Visibility changes only when the count reaches 1 or 0. For example, two busy calls
            // and one release leave a count of 1, so the bar stays visible; a second release gives
            // 0 and hides it.
            if (busyCount == 1)
                busyView.setVisibility(View.VISIBLE);
            else if (busyCount == 0)
                busyView.setVisibility(View.GONE);
        }
    }

    public void showBusyMessage() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null)
            mainActivity.showSnackbar(Utils.formatString(R.string.tab_busy_s, Utils.getString(getTitleRes())), -1, false);
    }

    public void showInputNeededNotification() {
        showNotification(R.string.input_needed);
    }

    public void showNotification(@StringRes int titleRes) {
        // Title-only notification with alert on, stamped with the current time.
        showNotification(Utils.getString(titleRes), null, null, true, System.currentTimeMillis());
    }

    public void showNotification(String title, String text, Float progress, long when) {
        showNotification(title, text, progress, false, when);
    }

    @SuppressLint("InlinedApi")
    private void showNotification(String title, String text, Float progress, boolean alert, long when) {
        App app = App.instance();
        MainActivity mainActivity = getMainActivity();
        // Posts only when there is no activity or it is paused, so a visible screen shows no
        // notification.
        if (mainActivity == null || mainActivity.isPaused())
            app.getNotificationManager().showNotification(R.drawable.ic_stat_notify, new Intent(app, MainActivity.class), null, title, text, progress, alert, when);
    }

    public void showSnackbar(int textRes, int duration, boolean partialLayout) {
        showSnackbar(getString(textRes), duration, partialLayout, null, null);
    }

    public void showSnackbar(String text, int duration, boolean partialLayout) {
        showSnackbar(text, duration, partialLayout, null, null);
    }

    public void showSnackbar(String text, int duration, boolean partialLayout, @Nullable String buttonText, @Nullable View.OnClickListener buttonListener) {
        MainActivity mainActivity = getMainActivity();
        // Does nothing when the fragment is not attached to a MainActivity.
        if (mainActivity != null)
            mainActivity.showSnackbar(text, duration, partialLayout, buttonText, buttonListener);
    }

}
