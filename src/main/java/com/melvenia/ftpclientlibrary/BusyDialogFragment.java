/*
 * Builds a modal busy indicator that ignores Back. Without a text resource it is an untitled,
 * transparent, undimmed dialog showing the busy layout; with one, it is an AlertDialog that cannot
 * be cancelled and shows that text.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

final class BusyDialogFragment extends BaseDialogFragment {
    
    /**
     * Null picks the untitled transparent form.
     */
    private final Integer textResId;
    
    
    BusyDialogFragment() {
        textResId = null;
    }
    
    
    BusyDialogFragment(int textResId) {
        this.textResId = textResId;
    }
    
    
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState) {
        Dialog dialog;
        if (textResId == null) {
            dialog = new Dialog(activity) {
                
                @Override
                public void onBackPressed() {
                    // do nothing
                }
                
                // Made a no-op so that outside-touch cancelling cannot be switched on for this
                // dialog.
                @Override
                public void setCanceledOnTouchOutside(boolean cancel) {
                    // do nothing
                }
            };
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Android requires requestFeature before setContentView below.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.busy, null));
        }
        else {
            View view = activity.getLayoutInflater().inflate(R.layout.busy_text, null);
            ((TextView)view.findViewById(R.id.text_view)).setText(textResId.intValue());

            android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog(activity) {
                
                @Override
                public void onBackPressed() {
                    // do nothing
                }
            };
            dialog = builder;
            // Not cancelable, so neither Back nor outside touches close it.
            builder.setCancelable(false);
            builder.setView(view);
        }
        return dialog;
    }
}
