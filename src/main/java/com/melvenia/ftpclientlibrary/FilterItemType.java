/*
 * Item kinds a filter targets; ordinals match the filter dialog's item-type spinner positions.
 */
package com.melvenia.ftpclientlibrary;

enum FilterItemType {
	ANY,
	FOLDERS,
	FILES,
	LINKS
}
