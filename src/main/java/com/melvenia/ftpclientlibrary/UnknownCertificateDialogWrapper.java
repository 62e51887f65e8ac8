/*
 * Asks the user whether to accept a server's certificate chain and reports the answer to
 * OnCheckListener: true for Accept, false for Cancel or dismissal. onCreateDialog inflates the
 * layout, picks a message from whether the certificate is new or changed and whether it verified,
 * and caches the detail views. loadCertificate then fills those views from one chain entry. A
 * chain with more than one entry gets a spinner to pick the entry; a single entry is loaded
 * directly.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class UnknownCertificateDialogWrapper extends DialogWrapper {

  /**
   * changed selects the "changed" wording over the "new" one; trusted selects the verified wording
   * over the not-verified one.
   */
  private final boolean changed;
  private final X509Certificate[] chain;
  private final boolean trusted;
  private final OnCheckListener listener;

  /**
   * These views are assigned in onCreateDialog and written by loadCertificate, so loadCertificate
   * can only run after that assignment.
   */
  private TextView issuedToTextView;
  private TextView issuedByTextView;
  private TextView validFromTextView;
  private TextView validToTextView;
  private TextView serialNumberTextView;
  private TextView md5FingerprintTextView;
  private TextView sha1FingerprintTextView;
  private TextView sha256FingerprintTextView;

  public UnknownCertificateDialogWrapper(X509Certificate[] chain, boolean trusted, boolean changed, OnCheckListener listener) {
    this.chain = chain;
    this.trusted = trusted;
    this.changed = changed;
    this.listener = listener;
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState) {
    View view = activity.getLayoutInflater().inflate(R.layout.unknown_certificate, null);
    // Spinner labels are 1-based and positions are 0-based. A chain of three shows "#1", "#2" and
    // "#3", and picking "#2" loads chain[1]. The spinner row is shown only in this case.
    if (chain.length > 1) {
      ArrayList<String> list = new ArrayList<>();
      for (int i = 1; i <= chain.length; i++) {
        list.add("#" + String.valueOf(i));
      }
      final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
      view.findViewById(R.id.spinner_layout).setVisibility(View.VISIBLE);
      ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.support_simple_spinner_dropdown_item, list);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
      // This branch loads no entry directly. It relies on the spinner's selection callback,
      // including its initial selection, to fill the details.
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          loadCertificate(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }
    int messageId;
    // Four messages cover the two choices: new or changed, and verified or not.
    if (!changed) {
      messageId = trusted ? R.string.query_accept_certificate_new_verified : R.string.query_accept_certificate_new_not_verified;
    } else {
      messageId = trusted ? R.string.query_accept_certificate_changed_verified : R.string.query_accept_certificate_changed_not_verified;
    }
    String overview = Utils.getString(messageId);
    ((TextView) view.findViewById(R.id.overview_text_view)).setText(overview);
    issuedToTextView = (TextView) view.findViewById(R.id.issued_to_text_view);
    issuedByTextView = (TextView) view.findViewById(R.id.issued_by_text_view);
    validFromTextView = (TextView) view.findViewById(R.id.valid_from_text_view);
    validToTextView = (TextView) view.findViewById(R.id.valid_to_text_view);
    serialNumberTextView = (TextView) view.findViewById(R.id.serial_number_text_view);
    md5FingerprintTextView = (TextView) view.findViewById(R.id.md5_fingerprint_text_view);
    sha1FingerprintTextView = (TextView) view.findViewById(R.id.sha1_fingerprint_text_view);
    sha256FingerprintTextView = (TextView) view.findViewById(R.id.sha256_fingerprint_text_view);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.unknown_certificate);
    builder.setView(view);
    builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        listener.onChecked(true);
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        listener.onChecked(false);
      }
    });
    // Dismissing with back or a touch outside the dialog also reports false, so the listener hears
    // a result for each of these ways of closing.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        listener.onChecked(false);
      }
    });
    // A single certificate has no spinner, so it is loaded here. This must stay after the detail
    // views are looked up. An empty chain loads nothing and leaves the details blank.
    if (chain.length == 1) {
      loadCertificate(0);
    }
    return builder.create();
  }

  /**
   * Splits the DN name on commas, keeps only the CN, C, O and OU attributes (keys trimmed and
   * upper-cased), and joins the values found in the order CN, OU, O, C. A repeated key keeps its
   * last value. For example, "C=US, O=Example, CN=host" gives "host, Example, US", and a name with
   * none of these keys gives "<Unknown>".
   */
  private static String formatDn(Principal dn) {
    String cn = null;
    String c = null;
    String o = null;
    String ou = null;
    for (String entry : dn.getName().split(",")) {
      int sepIdx = entry.indexOf("=");
      // Skips parts with no "=" (index -1) or an empty key (index 0).
      if (sepIdx < 1) {
        continue;
      }
      String key = entry.substring(0, sepIdx).trim().toUpperCase(Locale.US);
      String val = entry.substring(sepIdx + 1).trim();
      switch (key) {
        case "CN":
          cn = val;
          break;
        case "C":
          c = val;
          break;
        case "O":
          o = val;
          break;
        case "OU":
          ou = val;
          break;
      }
    }
    ArrayList<String> values = new ArrayList<>();
    if (cn != null) {
      values.add(cn);
    }
    if (ou != null) {
      values.add(ou);
    }
    if (o != null) {
      values.add(o);
    }
    if (c != null) {
      values.add(c);
    }
    StringBuilder sb = new StringBuilder();
    String result;
    for (String value : values) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(value);
    }
    result = sb.toString();
    if (result.equals("")) {
      result = "<Unknown>";
    }
    return result;
  }

  private void loadCertificate(int index) {
    X509Certificate x509Certificate = chain[index];

    // get fingerprints
    String md5Fingerprint;
    String sha1Fingerprint;
    String sha256Fingerprint;
    try {
      // Each fingerprint is a digest of the certificate's DER encoding, written with spaces
      // between bytes. An encoding failure is rethrown unchecked.
      md5Fingerprint = Crypto.getFingerprint(x509Certificate.getEncoded(), "MD5", " ");
      sha1Fingerprint = Crypto.getFingerprint(x509Certificate.getEncoded(), "SHA-1", " ");
      sha256Fingerprint = Crypto.getFingerprint(x509Certificate.getEncoded(), "SHA-256", " ");
    } catch (CertificateEncodingException e) {
      throw new RuntimeException();
    }
    // Only a null SHA-256 result is replaced with the "not available" text; the MD5 and SHA-1
    // results are shown as returned.
    if (sha256Fingerprint == null) {
      sha256Fingerprint = Utils.getString(R.string.not_available);
    }

    // get validity period
    Date validFrom = x509Certificate.getNotBefore();
    Date validTo = x509Certificate.getNotAfter();

    // toByteArray gives the minimal two's-complement form, so a serial of 128 yields the two bytes
    // 0x00 0x80 before formatting.
    String serialNumber = Crypto.formatFingerprint(x509Certificate.getSerialNumber().toByteArray(), " ");

    Principal subject = x509Certificate.getSubjectDN();
    Principal issuer = x509Certificate.getIssuerDN();

    issuedToTextView.setText(formatDn(subject));
    issuedByTextView.setText(formatDn(issuer));
    // Both dates are passed to Utils.formatDate as epoch milliseconds.
    validFromTextView.setText(Utils.formatDate(validFrom.getTime()));
    validToTextView.setText(Utils.formatDate(validTo.getTime()));
    serialNumberTextView.setText(serialNumber);
    md5FingerprintTextView.setText(md5Fingerprint);
    sha1FingerprintTextView.setText(sha1Fingerprint);
    sha256FingerprintTextView.setText(sha256Fingerprint);
  }

  /**
   * Receives true only when Accept is pressed, and false from Cancel or from cancelling the
   * dialog.
   */
  public interface OnCheckListener {

    void onChecked(boolean accept);

  }

}
