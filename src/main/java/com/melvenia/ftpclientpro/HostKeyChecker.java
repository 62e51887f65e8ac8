package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.ClientApplication;
import com.melvenia.ftpclientlibrary.ConnectionLostException;
import com.melvenia.ftpclientlibrary.CryptoUtil;
import com.melvenia.ftpclientlibrary.RemoteClient;
import com.melvenia.ftpclientlibrary.DialogController;

abstract class HostKeyChecker extends RemoteClient {

	private boolean hostKeyAccepted;

	// Asks the user to confirm an unknown or changed host key and stores the accepted one
	void verifyHostKey(byte[] md5Fingerprint, byte[] sha1Fingerprint, byte[] sha256Fingerprint) throws ConnectionLostException {
		
		// Only the colon-separated SHA-1 fingerprint is compared and stored; the MD5 and SHA-256
		// values are only shown in the dialog.
		String hexFingerprint = CryptoUtil.toHexWithSeparator(sha1Fingerprint, ":");

		String savedFingerprint = ClientApplication.getInstance().getStore().getFingerprint(getSettings().getHost(), getSettings().getPort());
	
		if (savedFingerprint != null && savedFingerprint.equalsIgnoreCase(hexFingerprint))
			return;

		DialogController session = getSession();
		
		if (session == null) {
			throw reportError(R.string.io_error);
		}

		// The latch is created before the dialog is queued, so the listener's release cannot come
		// before it exists. The flag below is read only after awaitReady returns.
		createLatch();

		hostKeyAccepted = false;
		
		// A saved fingerprint that differs means the key changed, which the dialog words
		// differently.
		boolean isChanged = savedFingerprint != null;

		session.addDialog(new HostKeyDialog(isChanged, CryptoUtil.toHexWithSeparator(md5Fingerprint, " "),
				CryptoUtil.toHexWithSeparator(sha1Fingerprint, " "),
				CryptoUtil.toHexWithSeparator(sha256Fingerprint, " "),
				new HostKeyDialog.DecisionListener() {

					@Override
					public void onDecision(boolean accepted) {
						hostKeyAccepted = accepted;
						releaseLatch();
					}

				}));
		
		awaitReady();
		
		if (!hostKeyAccepted) {
			disconnect();
			throw reportError(R.string.io_error);
		}

		ClientApplication.getInstance().getStore().beginTransaction();
		
		try {
			// With no saved row the fingerprint is inserted, otherwise replaced; the change
			// commits only if setTransactionSuccessful is reached.
			if (savedFingerprint == null) {
				ClientApplication.getInstance().getStore().insertFingerprint(getSettings().getHost(), getSettings().getPort(), hexFingerprint);
			} else {
				ClientApplication.getInstance().getStore().updateFingerprint(getSettings().getHost(), getSettings().getPort(), hexFingerprint);
			}
			
			ClientApplication.getInstance().getStore().setTransactionSuccessful();
		} finally {
			ClientApplication.getInstance().getStore().endTransaction();
		}
	}

}
