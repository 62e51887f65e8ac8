/*
 * Lists the possible responses when a target file already exists.
 */
package com.melvenia.ftpclientlibrary;

public enum FileExistsAction {
	
	REPLACE,
	REPLACE_IF_OLDER,
	RESUME_IF_SMALLER,
	SKIP
}
