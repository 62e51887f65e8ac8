/*
 * Builds a dialog that shows one transfer's server, source and target paths and its log. The
 * constructor snapshots the transfer's fields and copies its log list, so entries logged after
 * that are not shown. onCreateDialog creates the formatter, fills a display-only list from the
 * snapshot, and adds a Close button and a Share button that sends the log as plain text to another
 * app.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class TransferInfoDialogWrapper extends DialogWrapper {

  private QueueManager.Type type;
  private String server;
  private String sourcePath;
  private String targetPath;
  private List<LogEntry> logEntries;
  private LogFormatter formatter;

  public TransferInfoDialogWrapper(QueueManager.Transfer transfer) {
    type = transfer.type();
    server = Utils.formatServerInfo(transfer.getSite());
    sourcePath = transfer.sourcePath();
    targetPath = transfer.targetPath();
    logEntries = new ArrayList<>(transfer.getLogEntries());
  }

  /**
   * Writes each entry's trimmed text followed by one newline. An entry with null text still adds
   * an empty line, so the texts "a " and null give "a\n\n".
   */
  private String getAsText() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < logEntries.size(); i++) {
      if (logEntries.get(i).getText() != null) {
        sb.append(logEntries.get(i).getText().trim());
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  @Override
  public Dialog onCreateDialog(final AppActivity activity, Bundle savedInstanceState) {
    // getView reads formatter, so it has to exist before the list asks the adapter for rows.
    formatter = new LogFormatter(activity);
    View view = activity.getLayoutInflater().inflate(R.layout.transfer_info, null);
    ((TextView) view.findViewById(R.id.server_text_view)).setText(server);
    ((TextView) view.findViewById(R.id.source_folder_text_view)).setText(sourcePath);
    ((TextView) view.findViewById(R.id.target_folder_text_view)).setText(targetPath);
    ListView listView = (ListView) view.findViewById(R.id.list_view);
    Utils.setListViewEmptyView(activity, listView, R.string.no_messages_logged);
    // Rows are built straight from logEntries by position, so getItem and getItemId return fixed
    // placeholder values.
    listView.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return logEntries.size();
      }

      @Nullable
      @Override
      public Object getItem(int position) {
        return null;
      }

      @Override
      public long getItemId(int position) {
        return 0;
      }

      @Override
      @SuppressLint("InflateParams")
      public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has link handling, so the movement method is set only when a row
        // is first inflated.
        if (convertView == null) {
          convertView = activity.getLayoutInflater().inflate(R.layout.transfer_info_item, null);
          ((TextView) convertView).setMovementMethod(LinkMovementMethod.getInstance());
        }
        ((TextView) convertView).setText(formatter.formatEntry(logEntries.get(position)));
        return convertView;
      }

      // Returning false for every row makes the list display-only and not clickable.
      @Override
      public boolean isEnabled(int position) {
        return false;
      }
    });
    AlertDialog dialog = new AlertDialog(activity) {
      @Override
      public void onStart() {
        // The dialog's buttons exist only once it is shown, so Share is set up here. If there are
        // no entries, Share is disabled. Otherwise a listener replaces the default click handling,
        // so sharing leaves the dialog open.
        Button button = getButton(BUTTON_NEUTRAL);
        if (logEntries.size() == 0) {
          button.setEnabled(false);
        } else {
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              try {
                getActivity().startActivity(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, getAsText()).setType("text/plain"));
              } catch (ActivityNotFoundException e) {
                Utils.toast(R.string.activity_not_found, Toast.LENGTH_LONG);
              }
            }
          });
        }
      }
    };
    // The title uses the download string for DOWNLOAD and the upload string for any other type.
    dialog.setTitle(type.equals(QueueManager.Type.DOWNLOAD) ? R.string.download_n : R.string.upload_n);
    dialog.setView(view);
    // Share's real click handling is attached in onStart above.
    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, Utils.getString(R.string.share), Utils.NULL_CLICK_LISTENER);
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getString(R.string.close), Utils.NULL_CLICK_LISTENER);
    return dialog;
  }

}
