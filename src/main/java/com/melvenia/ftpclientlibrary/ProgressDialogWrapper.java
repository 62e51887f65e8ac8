/*
 * Shows a modal progress dialog with an optional primary line, a progress bar and an optional
 * secondary line, plus a cancel button that reports to a Listener. The constructor stores the
 * first values, and onCreateDialog inflates the layout, hides the parts that are absent and
 * applies the values through the private update(). Callers on any thread push new values with the
 * public update, which stores them and reapplies them on the UI thread. The cancel state is kept
 * in a field, so a restarted dialog keeps its button disabled.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialogWrapper extends DialogWrapper {

    /**
     * Scale for the bar: a fractional progress of 0.25 becomes 2500 of 10000, which gives much
     * finer steps than a 0–100 bar.
     */
    private static final int MAX_PROGRESS = 10000;

    public interface Listener {
        void onCancel();
    }

    private final String title;
    private String primaryText;
    private String secondaryText;
    private Float progress;
    private final Listener listener;

    private TextView primaryTextView;
    private ProgressBar progressBar;
    private TextView secondaryTextView;
    private Button cancelButton;

    /**
     * Set when cancel runs and checked again in each onStart, so the button stays in its canceling
     * state.
     */
    private boolean canceled;

    public ProgressDialogWrapper(String title, @Nullable String primaryText, @Nullable String secondaryText, @Nullable Float progress, Listener listener) {
        this.title = title;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.progress = progress;
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState) {
        View layout = activity.getLayoutInflater().inflate(R.layout.progress, null);
        primaryTextView = (TextView) layout.findViewById(R.id.primary_text_view);
        progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        progressBar.setMax(MAX_PROGRESS);
        secondaryTextView = (TextView) layout.findViewById(R.id.secondary_text_view);
        if (primaryText == null) {
            primaryTextView.setVisibility(View.GONE);
        }
        if (progress == null) {
            progressBar.setIndeterminate(true);
        }
        if (secondaryText == null) {
            secondaryTextView.setVisibility(View.GONE);
        }
        update();

        // Overriding cancel without calling super keeps the dialog open after the back key or the
        // cancel button, and the listener decides what happens next.
        AlertDialog dialog = new AlertDialog(activity) {
            @Override
            public void cancel() {
                canceled = true;
                cancelButton.setEnabled(false);
                cancelButton.setText(R.string.canceling);
                listener.onCancel();
            }

            @Override
            public void onStart() {
                // Dialog buttons exist only once the dialog is shown, so the lookup happens here;
                // setting the button's own click listener replaces the default dismiss and routes
                // the click to cancel.
                cancelButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { cancel(); } });
                if (canceled) {
                    cancelButton.setEnabled(false);
                    cancelButton.setText(R.string.canceling);
                }
            }
        };
        dialog.setTitle(title);
        dialog.setView(layout);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getString(R.string.cancel), Utils.NULL_CLICK_LISTENER);
        return dialog;
    }

    private void update() {
        // A null field leaves its view untouched, so a later update with null does not hide a line
        // that is already shown.
        if (primaryText != null) {
            primaryTextView.setVisibility(View.VISIBLE);
            primaryTextView.setText(primaryText);
        }
        if (secondaryText != null) {
            secondaryTextView.setVisibility(View.VISIBLE);
            secondaryTextView.setText(secondaryText);
        }
        if (progress != null) {
            progressBar.setIndeterminate(false);
            // Example: 1.3 gives 13000, which is clamped to 10000, and -0.1 gives -1000, which is
            // clamped to 0.
            progressBar.setProgress(Math.max(0, Math.min(MAX_PROGRESS, (int) (MAX_PROGRESS * progress))));
        }
    }

    public void update(final String primaryText, final String secondaryText, final Float progress) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.progress = progress;
        // Without an activity only the fields change; onCreateDialog applies them later through
        // update().
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }
    }

}
