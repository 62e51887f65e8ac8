package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Abstract dialog wrapper that handles its Dialog.
 */
public abstract class DialogWrapper {

    /**
     * Key under which the dialog's own saved state is nested inside instanceState; prefixed with
     * the class name so it stays unique within the bundle.
     */
    private static final String STATE_DIALOG = DialogWrapper.class.getName() + ".STATE_DIALOG";

    private AppActivity activity;
    private DialogController dialogController;
    private Dialog dialog;
    private Bundle instanceState;

    /**
     * The dialog is built on the UI thread, and the returned value is only set once that runnable
     * has run. When called off the UI thread, runOnUiThread only queues the work, so this may
     * return null or an older dialog.
     */
    public final Dialog createDialog(final AppActivity activity) {
        this.activity = activity;

        // Create the dialog from the provided Activity instance
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Create dialog
                dialog = onCreateDialog(activity, instanceState);
                // Touching outside the dialog never cancels it; closing goes through the dialog's
                // own buttons or dismiss().
                dialog.setCanceledOnTouchOutside(false);
            }
        });

        // Return the created Dialog
        return dialog;
    }

    /**
     * Dismissal is routed through the controller, so setDialogController must have been called
     * before this.
     */
    public final void dismiss() {
        dialogController.dismissDialog(this);
    }

    public final AppActivity getActivity() {
        return activity;
    }

    public final Dialog getDialog() {
        return dialog;
    }

    public final DialogController getDialogController() {
        return dialogController;
    }

    public abstract Dialog onCreateDialog(AppActivity activity, Bundle instanceState);

    public void onDestroyDialog() {}

    /**
     * Drops the activity and dialog references once the dialog is gone. instanceState is kept so
     * that a later createDialog can still restore from it.
     */
    public final void onDialogDismissed() {
        activity = null;
        dialog = null;
    }

    /**
     * Restores only when a dialog exists to receive the state. The saved state is consumed once,
     * so a second call does nothing.
     */
    public void restoreInstanceState() {

        // Check if there is a state to restore
        if(instanceState != null && dialog != null) {

            // Try to get the attached dialog state
            if(instanceState.containsKey(STATE_DIALOG)) {

                // Get state bundle
                Bundle state = instanceState.getBundle(STATE_DIALOG);

                // State present?
                if(state != null) {

                    // Restore state
                    dialog.onRestoreInstanceState(state);
                }

                // Clear instance state
                instanceState = null;
            }
        }
    }

    /**
     * Each call replaces any previous saved state. Nothing is saved when no dialog exists, and the
     * old instanceState is then left as it was.
     */
    public void saveInstanceState() {

        if(dialog != null) {

            // Create new instance state to save present state to
            instanceState = new Bundle();

            // Get the dialog state
            Bundle state = dialog.onSaveInstanceState();

            // Save dialog state to bundle
            instanceState.putBundle(STATE_DIALOG, state);
        }
    }

    public final void setDialogController(DialogController dialogController) {
        this.dialogController = dialogController;
    }
}
