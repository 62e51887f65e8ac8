/*
 * Maps a file name to a content type through the stored extension table, which is loaded at
 * construction and again on reload.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Locale;
import java.util.TreeMap;

final class MimeTypeResolver {
	private TreeMap<String,String> mimeMap;

	MimeTypeResolver() {
		loadMap();
	}

	private void loadMap() {
		mimeMap=ClientApplication.getInstance().getStore().getFileTypes();
	}

	String getContentType(String filename) {
		String extension=FileUtils.getExtension(filename);
		String contentType=mimeMap.get(extension.toLowerCase(Locale.getDefault()));

		// If the lowercased extension has no entry, a settings default is used, with a separate
		// default for names starting with a dot.
		if (contentType==null) {
			contentType = filename.startsWith(".") ? ClientApplication.getInstance().getSettings().getDefaultDotFileType() : ClientApplication.getInstance().getSettings().getDefaultFileType();
		}
		return contentType;
	}

	void reload() {
		loadMap();
	}
}
