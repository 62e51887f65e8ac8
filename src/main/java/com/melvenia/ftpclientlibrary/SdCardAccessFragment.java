/*
 * Lets the user grant this app lasting write access to a removable storage tree and map that tree
 * to a file path. The select button opens the system folder picker. onActivityResult turns the
 * returned tree URI into a path by creating a random temporary folder through the URI and
 * searching for it under each storage root; if that fails, it offers a manual folder chooser.
 * sdCardPath and sdCardUri hold the pending choice, and updateViews redraws every control from
 * them and from the pair saved in settings. The apply button either saves the pair together with
 * its permission or clears the saved pair.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.security.SecureRandom;

@TargetApi(21)
public class SdCardAccessFragment extends AppFragment {
	/**
	 * The random hex suffix makes it unlikely that the probe folder clashes with a folder already
	 * on the card, and the leading dot is part of the name.
	 */
	private static String createTempFolderName() {
		byte[] tempBytes = new byte[8];
		new SecureRandom().nextBytes(tempBytes);
		String tempName = ".temp-" + CryptoUtil.toHex(tempBytes);
		return tempName;
	}

	private TextView stepTextView;
	private Button selectSdCardButton;
	private TextView pathTextView;
	private CheckBox setAsDefaultCheckBox;
	private Button applyButton;
	/**
	 * These hold the pending or saved tree URI string and its resolved file path; when nothing is
	 * saved yet, apply needs both of them.
	 */
	private String sdCardUri;
	private String sdCardPath;

	/**
	 * When a pair is already saved (paths != null), the selection controls are disabled, the apply
	 * button reads "disable" and it stays enabled. Otherwise the apply button is enabled only once
	 * both a path and a URI are pending. The checkbox is reset to unchecked on each redraw, and it
	 * is shown only for a pending pair whose path differs from the current default local
	 * directory.
	 */
	private void updateViews() {
		Pair<String, String> paths = ClientApplication.getInstance().getSettings().getSdCardPaths();

		pathTextView.setText(sdCardPath != null ? FileUtils.getString2(R.string.sdCardPath_s, sdCardPath) : null);
		pathTextView.setEnabled(paths == null);
		pathTextView.setVisibility(sdCardUri != null ? View.VISIBLE: View.GONE);
		stepTextView.setEnabled(paths == null);
		selectSdCardButton.setEnabled(paths == null);
		setAsDefaultCheckBox.setChecked(false);
		setAsDefaultCheckBox.setVisibility(paths != null || sdCardPath == null || sdCardUri == null || sdCardPath.equals(ClientApplication.getInstance().getSettings().getDefaultLocalDirectory()) ? View.GONE: View.VISIBLE);
		setAsDefaultCheckBox.setEnabled(paths == null && sdCardPath != null && !sdCardPath.equals(ClientApplication.getInstance().getSettings().getDefaultLocalDirectory()));
		applyButton.setText(paths == null ? R.string.enable : R.string.disable);
		applyButton.setEnabled(paths != null || sdCardPath != null && sdCardUri != null);
	}

	/**
	 * Climbs four levels up from the app files directory to reach the volume root, then checks
	 * that the named folder exists there. For example, from /storage/card/Android/data/pkg/files
	 * the first parent is .../pkg, and the loop then climbs to data, Android and finally
	 * /storage/card. Returns null when the chain of parents runs out.
	 */
	private static String findStorageRootWith(File appFilesDir, String filename) {
		File f = appFilesDir.getParentFile();
		for (int i = 0; i < 3; i++) {
			if (f == null) {
				return null;
			}
			f = f.getParentFile();
		}
		return new File(f, filename).isDirectory() ? f.getPath(): null;
	}

	/**
	 * The probe folder is created at the top of the picked tree, so it appears at a storage root
	 * only when the user picked the root of a volume; picking a subfolder gives null. Only the
	 * first root that holds the folder is examined, and the finally block removes the probe even
	 * if the search throws.
	 */
	private String resolveSdCardPath(String sdCardUri) {
		String sdCardPath = null;
		String tempName = createTempFolderName();
		android.support.v4.provider.DocumentFile docFile = android.support.v4.provider.DocumentFile.fromTreeUri(ClientApplication.getInstance(), Uri.parse(sdCardUri)).createDirectory(tempName);
		if (docFile != null) {
			try {
				File[] dirs = ClientApplication.getInstance().getExternalFilesDirs(null);
				for (File appFilesDir : dirs) {
					if (appFilesDir != null) {
						String path = findStorageRootWith(appFilesDir, tempName);
						if (path != null) {
							// A folder that is writable through plain file access is not accepted
							if (!new File(FileUtils.joinPath(path, tempName)).canWrite()) {
								sdCardPath = path;
							}
							break;
						}
					}
				}
			} finally {
				docFile.delete();
			}
		}
		return sdCardPath;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sd_card_access_fragment, null);

		view.findViewById(R.id.selectSdCardButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!FileUtils.hasRemovableStorage()) {
					showDialog(new MessageDialog(R.string.no_removable_storage_detected));
					return;
				}
				// Clearing the pending choice first means a cancelled pick leaves nothing to
				// apply.
				sdCardUri = null;
				sdCardPath = null;
				updateViews();
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				// Request code 1 is the code that onActivityResult checks for.
				startActivityForResult(intent, 1);
			}
		});

		view.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity baseActivity = getBaseActivity();
				if (baseActivity != null) {
					baseActivity.openHelp("sdcard");
				}
			}
		});

		view.findViewById(R.id.applyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ClientApplication app = ClientApplication.getInstance();
				AppSettings settings = app.getSettings();
				ContentResolver contentResolver = app.getContentResolver();
				Pair<String, String> paths = settings.getSdCardPaths();
				final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				// With nothing saved, the apply button is enabled only when both sdCardUri and
				// sdCardPath are set, so the URI parsed here has a value.
				if (paths == null) {
					contentResolver.takePersistableUriPermission(Uri.parse(sdCardUri), flags);
					// The default directory is set before the pair is saved, and then the screen
					// closes.
					if (setAsDefaultCheckBox.isChecked()) {
						settings.setDefaultLocalDirectory(sdCardPath);
					}
					settings.saveSdCardPath(sdCardPath, sdCardUri);
					getActivity().finish();
				} else {
					// Releases the permission for the saved URI, not the pending one. The screen
					// stays open for a new pick only while removable storage is still present.
					settings.clearSdCardPermission();
					contentResolver.releasePersistableUriPermission(Uri.parse(paths.second), flags);
					if (FileUtils.hasRemovableStorage()) {
						sdCardPath = null;
						sdCardUri = null;
						updateViews();
					} else {
						getActivity().finish();
					}
				}
			}
		});

		// The fields are assigned after the listeners are attached but before updateViews, which
		// reads all of them.
		stepTextView = (TextView)view.findViewById(R.id.stepTextView);
		selectSdCardButton = (Button)view.findViewById(R.id.selectSdCardButton);
		pathTextView = (TextView)view.findViewById(R.id.pathTextView);
		setAsDefaultCheckBox = (CheckBox)view.findViewById(R.id.setAsDefaultFolderCheckBox);
		applyButton = (Button)view.findViewById(R.id.applyButton);

		updateViews();
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			String sdCardUri = uri.toString();
			String sdCardPath = resolveSdCardPath(sdCardUri);
			// A grant without the persistable flag cannot be taken as a persistable permission, so
			// it is handled like an unresolved path.
			final boolean persistable = (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0;
			if (!persistable || sdCardPath == null) {
				showDialog(new MessageDialog(null, FileUtils.getResString(R.string.sdCardBadLocation), null, FileUtils.getResString(R.string.choose_folder), FileUtils.getResString(R.string.cancel), null, new MessageDialog.ChoiceListener() {
					@Override
					public void onChoose(int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							// The manual chooser starts at /storage when that is readable, and at
							// /mnt otherwise.
							String startDir = new File("/storage").canRead() ? "/storage": "/mnt";
							showDialog(new FileChooser(FileChooser.Mode.FOLDER, startDir, new FileChooser.PathCallback() {
								@Override
								public void pick(String path) {
									// Keeps the picked tree URI only when its grant is persistable,
									// and takes the path from the manual chooser.
									SdCardAccessFragment.this.sdCardUri = persistable ? sdCardUri : null;
									SdCardAccessFragment.this.sdCardPath = path;
									updateViews();
								}
							}));
						}
					}
				}));

			} else {
				// Both values were resolved here, so they replace the pending choice directly.
				this.sdCardUri = sdCardUri;
				this.sdCardPath = sdCardPath;
				updateViews();
			}
		}
	}

	// Restores the SD card path and URI that were saved in the settings
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before onCreateView, so the first updateViews already shows the saved pair.
		Pair<String, String> paths = ClientApplication.getInstance().getSettings().getSdCardPaths();
		if (paths != null) {
			sdCardPath = paths.first;
			sdCardUri = paths.second;
		}
	}
}
