/*
 * Shows one or more X.509 certificates (subject, issuer, validity, serial number, and MD5, SHA-1
 * and SHA-256 fingerprints) and reports accept or reject through CertificateDecision. The opening
 * sentence depends on whether the certificate is new or changed and whether it was verified. With
 * several certificates, a spinner chooses which one fills the shared text views; with a single
 * certificate it is shown directly. The Cancel button and cancelling the dialog both report
 * rejection.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

final class CertificateDialog extends BaseDialogFragment {

	interface CertificateDecision {
		void decide(boolean accept);
	}

	private final X509Certificate[] certificates;
	private final boolean changed;
	private final boolean verified;
	private final CertificateDecision listener;

	private TextView issuedToView;
	private TextView issuedByView;
	private TextView validFromView;
	private TextView validToView;
	private TextView serialView;
	private TextView md5View;
	private TextView sha1View;
	private TextView sha256View;

	CertificateDialog(X509Certificate[] certificates, boolean verified, boolean changed, CertificateDecision listener) {
		this.certificates = certificates;
		this.verified = verified;
		this.changed = changed;
		this.listener = listener;
	}

	/**
	 * Reduces a distinguished name to "CN, OU, O, C" in that fixed order, leaving out any that are
	 * absent. For example, "C=DE, CN=host, O=Org" becomes "host, Org, DE".
	 */
	private static String formatPrincipal(Principal principal) {
		String commonName = null;
		String organization = null;
		String organizationalUnit = null;
		String country = null;
		String[] attributes = principal.getName().split(",");
		for (String attribute : attributes) {
			int equalsIndex = attribute.indexOf("=");
			// Skips pieces that have no '=' or that start with one.
			if (equalsIndex < 1) {
				continue;
			}
			String name = attribute.substring(0, equalsIndex).trim().toUpperCase(Locale.US);
			String value = attribute.substring(equalsIndex+1).trim();
			// Names are upper-cased, so "cn" also matches; a repeated attribute keeps its last
			// value, and any other attribute is ignored.
			switch (name) {
			case "C":
				country = value;
				break;
			case "O":
				organization = value;
				break;
			case "OU":
				organizationalUnit = value;
				break;
			case "CN":
				commonName = value;
				break;
			}
		}
		ArrayList<String> parts = new ArrayList<>();
		if (commonName != null) {
			parts.add(commonName);
		}
		if (organizationalUnit != null) {
			parts.add(organizationalUnit);
		}
		if (organization != null) {
			parts.add(organization);
		}
		if (country != null) {
			parts.add(country);
		}
		StringBuilder nameBuilder = new StringBuilder();
		for (String part : parts) {
			if (nameBuilder.length() > 0) {
				nameBuilder.append(", ");
			}
			nameBuilder.append(part);
		}
		String longName = nameBuilder.toString();
		// If none of the four attributes is found, the name is shown as "<Unknown>".
		if (longName.equals("")) {
			longName = "<Unknown>";
		}
		return longName;
	}

	/**
	 * Fills every detail view from certificates[index], so the views must already be bound by
	 * onCreateDialog.
	 */
	private void showCertificate(int index) {
		X509Certificate certificate = certificates[index];
		String md5Fingerprint;
		String sha1Fingerprint;
		String sha256Fingerprint;
		try {
			md5Fingerprint = CryptoUtil.digestToHex(certificate.getEncoded(), "MD5", " ");
			sha1Fingerprint = CryptoUtil.digestToHex(certificate.getEncoded(), "SHA-1", " ");
			sha256Fingerprint = CryptoUtil.digestToHex(certificate.getEncoded(), "SHA-256", " ");
		} catch (CertificateEncodingException ex) {
			// An encoding failure is turned into an unchecked exception, which ends dialog
			// creation.
			throw new RuntimeException();
		}
		// A null SHA-256 digest is shown as the not-available text.
		if (sha256Fingerprint == null) {
			sha256Fingerprint = FileUtils.getResString(R.string.not_available);
		}
		Date notBefore = certificate.getNotBefore();
		Date notAfter = certificate.getNotAfter();
		// BigInteger.toByteArray is two's complement, so a serial of 255 yields the bytes 0x00
		// 0xFF and both appear in the text.
		String serialNumber = CryptoUtil.toHexWithSeparator(certificate.getSerialNumber().toByteArray(), " ");
		Principal subject = certificate.getSubjectDN();
		Principal issuer = certificate.getIssuerDN();
		issuedToView.setText(formatPrincipal(subject));
		issuedByView.setText(formatPrincipal(issuer));
		validFromView.setText(FileUtils.formatDateTime(notBefore.getTime()));
		validToView.setText(FileUtils.formatDateTime(notAfter.getTime()));
		serialView.setText(serialNumber);
		md5View.setText(md5Fingerprint);
		sha1View.setText(sha1Fingerprint);
		sha256View.setText(sha256Fingerprint);
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(BaseActivity activity, Bundle savedInstanceState) {
		View view = activity.getLayoutInflater().inflate(R.layout.unknown_certificate, null);
		if (certificates.length > 1) {
			ArrayList<String> list = new ArrayList<>();
			// Labels run from "#1" to "#n", while spinner positions start at 0, so choosing "#1"
			// shows certificates[0].
			for (int i=1; i<=certificates.length; i++) {
				list.add("#" + String.valueOf(i));
			}
			Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
			view.findViewById(R.id.spinner_layout).setVisibility(View.VISIBLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
				R.layout.support_simple_spinner_dropdown_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
					showCertificate(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> spinner) {
				}
			});
		}
		// changed picks the pair of messages and verified picks one within it; for example, a
		// changed but unverified certificate uses query_accept_certificate_changed_not_verified.
		String overviewText = FileUtils.getResString(changed
			? verified ? R.string.query_accept_certificate_changed_verified
			: R.string.query_accept_certificate_changed_not_verified
			: verified ? R.string.query_accept_certificate_new_verified
			: R.string.query_accept_certificate_new_not_verified);
		((TextView) view.findViewById(R.id.overview_text_view)).setText(overviewText);
		// These views must be bound before any showCertificate call, including the one the spinner
		// triggers when it selects its first item.
		issuedToView = (TextView) view.findViewById(R.id.issued_to_text_view);
		issuedByView = (TextView) view.findViewById(R.id.issued_by_text_view);
		validFromView = (TextView) view.findViewById(R.id.valid_from_text_view);
		validToView = (TextView) view.findViewById(R.id.valid_to_text_view);
		serialView = (TextView) view.findViewById(R.id.serial_number_text_view);
		md5View = (TextView) view.findViewById(R.id.md5_fingerprint_text_view);
		sha1View = (TextView) view.findViewById(R.id.sha1_fingerprint_text_view);
		sha256View = (TextView) view.findViewById(R.id.sha256_fingerprint_text_view);
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(R.string.unknown_certificate);
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.decide(true);
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.decide(false);
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing with Back or by touching outside is treated the same as rejecting.
				listener.decide(false);
			}
		});
		if (certificates.length == 1) {
			// With a single certificate there is no spinner to trigger the display, so it is shown
			// here, after the views are bound.
			showCertificate(0);
		}
		return alertDialogBuilder.create();
	}

}
