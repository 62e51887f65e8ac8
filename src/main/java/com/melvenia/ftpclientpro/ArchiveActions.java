package com.melvenia.ftpclientpro;

import android.content.DialogInterface;

import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.FtpEntry;
import com.melvenia.ftpclientlibrary.LocalBrowserFragment;
import com.melvenia.ftpclientlibrary.MessageDialog;

/**
 * Entry points for compressing and extracting the selection in the local browser.
 */
final class ArchiveActions {

	enum ArchiveType {
		ZIP,
		TAR_GZIP,
		GZIP,
		UNKNOWN
	}

	enum CompressionLevel {
		FASTEST,
		FAST,
		NORMAL,
		BEST
	}

	/**
	 * Detect compressed archive type.
	 *
	 * @param path path to archive.
	 * @return archive type.
	 */

	static ArchiveType detectType(String path) {
		// ".tar.gz" must be tested before ".gz", or a tarball would be read as a single gzip file.
		// Matching is case-sensitive, so "X.ZIP" is UNKNOWN.
		if(path.endsWith(".zip"))
			return ArchiveType.ZIP;
		else
		if(path.endsWith(".tar.gz") || path.endsWith(".tgz"))
			return ArchiveType.TAR_GZIP;
		else
		if(path.endsWith(".gz"))
			return ArchiveType.GZIP;
		else
			return ArchiveType.UNKNOWN;
	}

	public static void compress(final LocalBrowserFragment fragment) {
		// Needs at least one selected entry; entries[0] supplies the default archive name.
		final FtpEntry[] entries = fragment.getAdapter().getSelectedSorted(); // get selected files

		// ask for an archive name, type and compression level to use
		fragment.showDialog(new ArchiveDialog(entries[0].getName(), entries.length == 1 && entries[0].isFile(), new ArchiveDialog.ArchiveListener() {
			@Override
			public void onArchive(final ArchiveDialog dialog, final String name, final ArchiveType type, final CompressionLevel level) {
				// don't overwrite files and folders
				if(FtpEntry.findByName(entries, name) != null) {
					// The archive name matches one of its own sources, so the archive would
					// overwrite an input; this is refused rather than offered as a replace.
					fragment.showDialog(new MessageDialog(FileUtils.getString2(R.string.file_exists_s, name)));
					return;
				}

				// Any other existing entry with that name may be replaced after the user confirms.
				if(fragment.getAdapter().containsName(name)) {
					// check if the archive file already exists
					fragment.showDialog(new MessageDialog(FileUtils.getResString(R.string.file_exists),
							FileUtils.getString2(R.string.file_exists_replace_s, name), null,
							FileUtils.getResString(R.string.replace), FileUtils.getResString(R.string.cancel), null, new MessageDialog.ChoiceListener() {
						@Override
						public void onChoose(int choice) {
							if(choice == DialogInterface.BUTTON_POSITIVE) {
								// The name dialog is closed only once a name is accepted, so after
								// Cancel the user can still type a different one.
								fragment.dismissDialog(dialog);

								compressFiles(fragment, entries, name, type, level);
							}
						}
					}));
				}
				else {
					fragment.dismissDialog(dialog);

					compressFiles(fragment, entries, name, type, level);
				}
			}
		}));
	}

	public static void extract(final LocalBrowserFragment fragment) {
		final FtpEntry[] entries = fragment.getAdapter().getSelectedSorted(); // get selected file

		// get the solo entry name and set it as default
		String filename = (entries[0].getName().endsWith(".tar.gz") || entries[0].getName().endsWith(".tar.Z"))?
			FileUtils.replaceExtension(FileUtils.replaceExtension(entries[0].getName(), ""), "") :
				FileUtils.replaceExtension(entries[0].getName(), "");

		// ask for a name of the folder/file to create
		fragment.showDialog(new ExtractDialog(filename, new ExtractDialog.OnExtractListener() {
			@Override
			public void onExtract(String path, boolean deleteArchive) {
				extractFiles(fragment, entries, path, deleteArchive);
			}
		}));
	}

	/**
	 * The task shows its own progress dialog and reloads the folder when done.
	 */
	private static void compressFiles(LocalBrowserFragment fragment, FtpEntry[] entries, String name, ArchiveType type, CompressionLevel level) {
		// compress in the background
		new CompressTask(fragment, name, type, entries, level).execute();
	}

	/**
	 * Extract the selected archive files in the background.
	 *
	 * @param fragment parent browser fragment.
	 * @param entries sources to extract.
	 * @param path destination path.
	 * @param deleteSource delete archive file afterwards.
	 */

	private static void extractFiles(LocalBrowserFragment fragment, FtpEntry[] entries, String path, boolean deleteSource) {
		// extract in the background
		new ExtractTask(fragment, path, entries, deleteSource).execute();
	}
}
