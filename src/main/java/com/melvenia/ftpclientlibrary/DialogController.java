/*
 * Holds the dialogs that should be on screen and shows, hides and rebuilds them as activities come
 * and go. attach stores the activity and shows every listed fragment that has no live dialog.
 * dismissAll detaches: it saves each fragment's state and closes the window with its listener
 * removed, so the fragment stays listed for the next attach. Any other dismissal runs the
 * listener, which removes the fragment for good and tells the activity if it implements
 * DialogListener. The list is read and changed under its own lock, and addDialog moves the showing
 * onto the UI thread.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogController
{
    private BaseActivity activity;
    private final ArrayList<BaseDialogFragment> dialogs = new ArrayList<>();

    private void displayDialog(final BaseDialogFragment fragment)
    {
        // Must run on the UI thread so that createDialog builds the dialog before it returns.
        final Dialog dialog = fragment.createDialog(activity);

        if (activity instanceof DialogListener)
        {
            ((DialogListener) activity).onDialogShowing(dialog);
        }

        // Saved state is applied after creation and before show.
        fragment.restoreInstanceState();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface di)
            {
                if (activity instanceof DialogListener)
                {
                    ((DialogListener) activity).onDialogDismissed((Dialog) di);
                }

                synchronized (dialogs)
                {
                    dialogs.remove(fragment);
                }

                fragment.onDestroyDialog();
                fragment.onDialogDismissed();
            }
        });

        dialog.show();
    }

    void dismissAll()
    {
        // Clearing the activity first makes any pending addDialog task skip showing.
        activity = null;

        synchronized (dialogs)
        {
            for (final BaseDialogFragment fragment : dialogs)
            {
                fragment.saveInstanceState();
                fragment.onDestroyDialog();

                final Dialog dialog = fragment.getDialog();
                if (dialog != null)
                {
                    // Removing the listener before dismissing keeps the fragment in the list,
                    // unlike a user dismissal.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                }

                fragment.onDialogDismissed();
            }
        }
    }

    void attach(Activity activity)
    {
        this.activity = (BaseActivity) activity;

        synchronized (dialogs)
        {
            for (BaseDialogFragment fragment : dialogs)
            {
                // Skips fragments whose dialog is already live, so nothing is shown twice.
                if (fragment.getDialog() == null)
                {
                    displayDialog(fragment);
                }
            }
        }
    }

    public void dismissDialog(BaseDialogFragment fragment)
    {
        // With no live dialog (never shown, or detached), the fragment is removed here directly;
        // otherwise the dismiss listener removes it.
        final Dialog dialog = fragment.getDialog();
        if (dialog != null)
        {
            dialog.dismiss();
        }
        else
        {
            synchronized (dialogs)
            {
                dialogs.remove(fragment);
            }
        }
    }

    public void addDialog(final BaseDialogFragment fragment)
    {
        synchronized (dialogs)
        {
            // Adding the same fragment twice throws a RuntimeException.
            if (dialogs.contains(fragment))
            {
                throw new RuntimeException();
            }

            fragment.setSession(this);
            dialogs.add(fragment);
        }

        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Detached (or already shown by attach) before this ran: attach shows it.
                    if (activity != null && fragment.getDialog() == null) displayDialog(fragment);
                }
            });
        }
    }
}
