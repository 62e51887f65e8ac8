/*
 * Wraps one Android Dialog whose lifecycle DialogController drives. The controller calls
 * setSession, then createDialog with the current activity, then restoreInstanceState; on teardown
 * it calls saveInstanceState and then onDialogDismissed. onDialogDismissed drops the activity and
 * dialog but keeps the saved Bundle. A later createDialog under a new activity therefore passes
 * that Bundle to onCreateDialog and restores the dialog's view state.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * A dialog owned by a DialogController that can be rebuilt, with its saved state, under a new activity.
 */
public abstract class BaseDialogFragment
{
    private static final String STATE_DIALOG_KEY = BaseDialogFragment.class.getName() + ".STATE_DIALOG";

    private BaseActivity activity;
    private Dialog dialog;
    private DialogController manager;

    private Bundle savedState;

    /**
     * Returns the new dialog only when called on the UI thread, where runOnUiThread runs the task
     * at once. Called from any other thread, the return value may still be null or the earlier
     * dialog.
     */
    final Dialog createDialog(final BaseActivity activity)
    {
        this.activity = activity;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dialog = onCreateDialog(activity, savedState);

                dialog.setCanceledOnTouchOutside(false);

                // When the settings report a challenge, the window gets FLAG_SECURE, so its
                // content is kept out of screenshots and non-secure displays.
                if (ClientApplication.getInstance().getSettings().hasChallenge())
                {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });

        return dialog;
    }

    abstract public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState);

    public final void dismiss()
    {
        manager.dismissDialog(this);
    }

    final void setSession(DialogController manager)
    {
        this.manager = manager;
    }

    public final BaseActivity getBaseActivity()
    {
        return activity;
    }

    public final Dialog getDialog()
    {
        return dialog;
    }

    public final DialogController getSession()
    {
        return manager;
    }

    public void onDestroyDialog()
    {
    }

    /**
     * Drops the activity and dialog so DialogController treats the fragment as not showing.
     */
    final void onDialogDismissed()
    {
        activity = null;
        dialog = null;
    }

    void restoreInstanceState()
    {
        // Restores at most once: the saved Bundle is cleared after use, so a later rebuild starts
        // fresh unless saveInstanceState runs again. Nothing happens until a dialog exists.
        if (savedState != null && dialog != null && savedState.containsKey(STATE_DIALOG_KEY))
        {
            final Bundle bundle = savedState.getBundle(STATE_DIALOG_KEY);
            if (bundle != null)
            {
                dialog.onRestoreInstanceState(bundle);
            }

            savedState = null;
        }
    }

    void saveInstanceState()
    {
        if (dialog != null)
        {
            // Replaces any earlier saved state, nesting the dialog's own state under the
            // class-qualified key.
            savedState = new Bundle();
            savedState.putBundle(STATE_DIALOG_KEY, dialog.onSaveInstanceState());
        }
    }
}
