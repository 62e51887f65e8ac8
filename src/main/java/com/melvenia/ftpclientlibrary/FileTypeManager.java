/*
 * Maps a filename to a content type through its extension, using a table loaded from the database
 * manager. Names not in the table fall back to defaults from the settings manager, with a separate
 * default for names starting with a dot. reload replaces the table.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Locale;
import java.util.TreeMap;

public final class FileTypeManager {
    private TreeMap<String, String> fileTypes;

    public FileTypeManager() {
        load();
    }

    public String getContentTypeForFilename(String filename) {
        String extension = Utils.extractFilenameExtension(filename);
        // The extension is lower-cased before the lookup, so "PNG" and "png" find the same entry
        // and the table must use lower-case keys.
        String contentType = fileTypes.get(extension.toLowerCase(Locale.getDefault()));
        if (contentType == null) {
            // Unmapped names starting with a dot get the dot-file default, all others the general
            // default.
            if (filename.startsWith(".")) contentType = App.instance().getSettingsManager().getDefaultDotFileType();
            else contentType = App.instance().getSettingsManager().getDefaultFileType();
        }
        return contentType;
    }

    private void load() {
        fileTypes = App.instance().getDbManager().getFileTypes();
    }

    public void reload() {
        load();
    }
}
