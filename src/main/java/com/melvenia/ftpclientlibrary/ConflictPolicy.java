/*
 * Values a transfer item uses to decide what to do with an existing target.
 */
package com.melvenia.ftpclientlibrary;

public enum ConflictPolicy {
	REPLACE,
	REPLACE_IF_OLDER,
	RESUME_IF_SMALLER,
	KEEP
}
