/*
 * Match modes for a filter pattern; ordinals match the filter dialog's pattern-type spinner
 * positions.
 */
package com.melvenia.ftpclientlibrary;

enum FilterPatternType {
	CONTAINS,
	STARTS_WITH,
	ENDS_WITH,
	EQUALS,
	REGULAR_EXPRESSION
}
