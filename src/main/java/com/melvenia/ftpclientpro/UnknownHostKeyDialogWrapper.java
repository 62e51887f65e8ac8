/*
 * Shows a dialog with the MD5, SHA-1 and SHA-256 fingerprints of a server host key and reports the
 * user's choice through OnCheckListener. The positive button passes true; the negative button and
 * cancelling the dialog, such as with back, pass false. When a fingerprint was already stored for
 * the site, an extra line says the key changed; otherwise that line is hidden. All values come
 * from the constructor and are only read when the dialog is built.
 */
package com.melvenia.ftpclientpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.melvenia.ftpclientlibrary.AppActivity;
import com.melvenia.ftpclientlibrary.DialogWrapper;

public final class UnknownHostKeyDialogWrapper extends DialogWrapper {

    public interface OnCheckListener {

        void onChecked(boolean accepted);
    }

    /**
     * True when the site already has a stored fingerprint that differs, which switches the dialog
     * to the changed-key wording.
     */
    private final boolean fingerprintStored;
    private final String md5Fingerprint;
    private final String sha1Fingerprint;
    private final String sha256Fingerprint;
    private final OnCheckListener callback;

    public UnknownHostKeyDialogWrapper(boolean fingerprintStored, String md5Fingerprint,
            String sha1Fingerprint, String sha256Fingerprint, OnCheckListener callback) {
        this.fingerprintStored = fingerprintStored;
        this.md5Fingerprint = md5Fingerprint;
        this.sha1Fingerprint = sha1Fingerprint;
        this.sha256Fingerprint = sha256Fingerprint;
        this.callback = callback;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState) {
        // Inflated without a parent because AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.unknown_host_key, null);
        if (fingerprintStored) {
            ((TextView) view.findViewById(R.id.overview_text_view)).setText(R.string.host_key_changed);
        } else {
            view.findViewById(R.id.overview_text_view).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.md5_fingerprint_text_view)).setText(md5Fingerprint);
        ((TextView) view.findViewById(R.id.sha1_fingerprint_text_view)).setText(sha1Fingerprint);
        ((TextView) view.findViewById(R.id.sha256_fingerprint_text_view)).setText(sha256Fingerprint);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unknown_host_key)
        .setView(view)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onChecked(false);
            }
        })
        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onChecked(true);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onChecked(false);
            }
        });
        return builder.create();
    }
}
