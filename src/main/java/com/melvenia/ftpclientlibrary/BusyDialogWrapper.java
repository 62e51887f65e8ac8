/*
 * Builds the busy indicator dialog for an AppActivity, picking its form by whether a string
 * resource was given. Without one it shows the busy layout in an untitled, undimmed, transparent
 * plain Dialog; with one it puts that text into the busy_text layout inside a non-cancelable
 * AlertDialog.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public final class BusyDialogWrapper extends DialogWrapper {

    /**
     * Stays null with the no-argument constructor, which selects the textless form.
     */
    private Integer stringRes;

    public BusyDialogWrapper() {}

    public BusyDialogWrapper(int stringRes) {
        this.stringRes = stringRes;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState) {
        //
        // The order of window calls is important!
        //

        Dialog dialog;
        if (stringRes == null) {
            // These initializer blocks run in the anonymous subclass's constructor, so
            // requestFeature comes before setContentView below, as Android requires.
            dialog = new Dialog(activity) {
                // Do not dim the content behind the dialog
                {getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);}

                // I want to have a simple dialog without a title
                {getWindow().requestFeature(Window.FEATURE_NO_TITLE);}

                // Transparent background
                {getWindow().setBackgroundDrawableResource(android.R.color.transparent);}
            };
            dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.busy, null));
        } else {
            View view = activity.getLayoutInflater().inflate(R.layout.busy_text, null);
            ((TextView) view.findViewById(R.id.text_view)).setText(stringRes);

            // Not cancelable, so the back key does not dismiss it.
            dialog = new AlertDialog(activity) {
                {setCancelable(false);}
            };
            ((AlertDialog) dialog).setView(view);
        }

        return dialog;
    }
}
