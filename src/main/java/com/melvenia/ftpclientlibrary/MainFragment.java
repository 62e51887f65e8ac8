/*
 * Base fragment for screens hosted by MainActivity: it forwards drawer and focus queries to that
 * activity, answers false while detached, and cancels the status notification posted under the
 * ic_stat_notify id.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

public abstract class MainFragment extends AppFragment {

    /**
     * Casts the current activity, which is null while the fragment is not attached.
     */
    @Nullable public MainActivity getMainActivity() {

        return (MainActivity) getActivity();
    }

    public void hideNotification() {

        App.instance().getNotificationManager().hideNotification(R.drawable.ic_stat_notify);
    }

    public boolean isDrawerVisible() {

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {

            return mainActivity.isDrawerVisible();

        } else {

            return false;
        }
    }

    public boolean isFocused() {

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {

            return mainActivity.isFocused();

        } else {

            return false;
        }
    }

    /**
     * The activity is looked up when the wrapped runnable executes, not when it is queued, so
     * MainRunnable may receive null if the fragment was detached in between; immediateOnly goes
     * unchanged to the inherited overload.
     */
    protected void runOnUiThread(final MainRunnable runnable, boolean immediateOnly) {

        runOnUiThread(
                new Runnable() {

                    @Override public void run() {

                        runnable.run(getMainActivity());
                    }
                },
                immediateOnly
        );
    }
}
