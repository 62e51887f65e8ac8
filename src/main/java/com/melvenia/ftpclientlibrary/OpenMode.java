package com.melvenia.ftpclientlibrary;

/**
 * Ways in which a file can be opened.
 */
enum OpenMode {

	/**
	 * VIEW, EDIT, STREAM, NEW_FILE and REGULAR are the only modes.
	 */
	VIEW, EDIT, STREAM, NEW_FILE, REGULAR;

}
