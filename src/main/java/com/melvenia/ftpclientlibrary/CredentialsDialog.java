/*
 * Dialog that collects login details for a Site before connecting. onCreateDialog inflates the
 * credentials layout and fills each field from the site. It hides the domain, account and
 * private-key rows that the site's protocol does not use, and it focuses the first empty field.
 * The Connect button stays disabled while the protocol requires a user and the user field is
 * empty; updateConnectButton re-checks this on every user edit and when the dialog starts.
 * Pressing Connect writes all five fields back into the site, dismisses the dialog and then calls
 * the confirm callback, so the callback sees the updated site.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

final class CredentialsDialog extends BaseDialogFragment {

    interface ConfirmCallback {
        void confirm();
    }

    /**
     * Set in onCreateDialog from the protocol and read by updateConnectButton, so it must be
     * assigned before the dialog's onStart runs.
     */
    private boolean userRequired;
    private EditText domainEdit;
    private EditText userEdit;
    private EditText accountEdit;
    private EditText keyEdit;
    private EditText passwordEdit;

    private final Site site;
    private final ConfirmCallback listener;

    CredentialsDialog(Site site, ConfirmCallback listener) {
        this.site = site;
        this.listener = listener;
    }

    private void updateConnectButton() {
        // The cast holds because onCreateDialog returns a support AlertDialog; the null check
        // covers the case where the positive button is not available yet.
        Button button = ((android.support.v7.app.AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            // Connect is enabled when a user is optional, or when the user field has any text;
            // with requiresUser true and an empty field it is disabled.
            button.setEnabled(!userRequired || !userEdit.getText().toString().equals(""));
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(final BaseActivity activity, Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.credentials, null);
        domainEdit = (EditText) view.findViewById(R.id.domain_edit_text);
        // Each plain text field is a text field with suggestions turned off.
        domainEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        TableRow domainRow = (TableRow) view.findViewById(R.id.domain_table_row);
        userEdit = (EditText) view.findViewById(R.id.user_edit_text);
        userEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordEdit = (EditText) view.findViewById(R.id.password_edit_text);
        View accountRow = view.findViewById(R.id.account_table_row);
        accountEdit = (EditText) view.findViewById(R.id.account_edit_text);
        accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        View keyRow = view.findViewById(R.id.private_key_table_row);
        keyEdit = (EditText) view.findViewById(R.id.private_key_edit_text);
        keyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        view.findViewById(R.id.private_key_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chooser starts in the folder holding the current key path;
                        // FileChooser falls back to external storage when that path is null or
                        // invalid.
                        String name = FileUtils.getParentPath(keyEdit.getText().toString());
                        getSession().addDialog(new FileChooser(FileChooser.Mode.FILE, name, new FileChooser.PathCallback() {
                            @Override
                            public void pick(String path) {
                                // The picked path only replaces the field text; nothing reaches
                                // the site until Connect is pressed.
                                keyEdit.setText(path);
                            }
                        }));
                    }
                });
        userEdit.setText(site.getUsername());
        // Each prefilled field puts its cursor after the existing text.
        userEdit.setSelection(userEdit.length());
        // The watcher is attached after the user name is prefilled, so that setText does not call
        // updateConnectButton before the dialog is in place.
        userEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateConnectButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        passwordEdit.setText(site.getPassword());
        passwordEdit.setSelection(passwordEdit.length());
        boolean domain = site.getProtocol().hasDomain();
        // Must be set here, before the dialog's onStart calls updateConnectButton.
        userRequired = site.getProtocol().requiresUser();
        boolean account = site.getProtocol().hasAccount();
        // A hidden row's field keeps whatever text the layout gives it, and Connect still copies
        // that text into the site.
        if (domain) {
            domainEdit.setText(site.getDomain());
            domainEdit.setSelection(domainEdit.length());
        } else {
            domainRow.setVisibility(View.GONE);
        }
        if (account) {
            accountEdit.setText(site.getAccount());
            accountEdit.setSelection(accountEdit.length());
        } else {
            accountRow.setVisibility(View.GONE);
        }
        boolean key = site.getProtocol().hasPrivateKey();
        if (key) {
            keyEdit.setText(site.getPrivateKey());
            keyEdit.setSelection(keyEdit.length());
        } else {
            keyRow.setVisibility(View.GONE);
        }
        // onStart is overridden because the positive button is looked up only once the dialog is
        // running; the first check there sets the initial enabled state from the prefilled user
        // name.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog(activity) {
            @Override
            public void onStart() {
                super.onStart();
                updateConnectButton();
            }
        };
        dialog.setTitle(R.string.credentials);
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, FileUtils.getResString(R.string.connect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every field is copied, including those whose rows are hidden.
                site.setUsername(userEdit.getText().toString());
                site.setPassword(passwordEdit.getText().toString());
                site.setAccount(accountEdit.getText().toString());
                site.setPrivateKey(keyEdit.getText().toString());
                site.setDomain(domainEdit.getText().toString());
                // The dialog is dismissed before confirm, so the callback runs with it already
                // closed.
                CredentialsDialog.this.getDialog().dismiss();
                listener.confirm();
            }
        });
        // Cancel needs no action of its own, because the AlertDialog closes itself when a button
        // is pressed.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, FileUtils.getResString(R.string.cancel), IntentKeys.noopClickListener);
        // Focus goes to the first empty field among domain (if used), user, password, account (if
        // used) and key (if used); when none is empty it goes to domain if used, else to user. For
        // example, with no domain, a filled user and an empty password, the password field gets
        // focus.
        EditText focusView = domain && site.getDomain().equals("") ? domainEdit : site.getUsername().equals("") ? userEdit :
                site.getPassword().equals("") ? passwordEdit : account && site.getAccount().equals("") ? accountEdit :
                        key && site.getPrivateKey().equals("") ? keyEdit : domain ? domainEdit : userEdit;
        focusView.requestFocus();
        return dialog;
    }

}
