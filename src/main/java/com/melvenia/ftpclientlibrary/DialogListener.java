/*
 * Callbacks an activity can implement to hear when controller dialogs are shown or dismissed.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;

interface DialogListener
{
    void onDialogShowing(Dialog dialog);

    void onDialogDismissed(Dialog dialog);
}
