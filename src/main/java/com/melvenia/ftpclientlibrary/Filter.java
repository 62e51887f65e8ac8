package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class that implements a filter.
 */
public final class Filter implements Parcelable {
	public enum PatternType {
		CONTAINS,
		STARTS_WITH,
		ENDS_WITH,
		REGULAR_EXPRESSION,
	}
	public enum ItemType {
		ANY,
		FOLDERS,
		FILES,
		LINKS
	}
	private String pattern;
	private PatternType patternType;
	private ItemType itemType;
	private Pattern rePattern;
	private boolean caseSensitive;
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pattern);
		// Enums are stored by ordinal, so reordering or inserting constants breaks filters already
		// saved in parcels.
		dest.writeInt(patternType.ordinal());
		dest.writeInt(itemType.ordinal());
		dest.writeInt(caseSensitive ? 1 : 0);
	}
	public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
		@Override
		public Filter createFromParcel(Parcel source) {
			// Arguments must be read in the order writeToParcel wrote them: pattern, pattern type,
			// item type, case flag.
			return new Filter(source.readString(), PatternType.values()[source.readInt()], ItemType.values()[source.readInt()], (source.readInt() != 0));
		}
		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};
	/**
	 * Creates a filter.
	 * @param pattern A pattern to be used for filtering names.
	 * @param patternType The type of the provided pattern.
	 * @param itemType The type of items to filter on.
	 * @param caseSensitive Selects whether a pattern should be case sensitive.
	 */
	public Filter(String pattern, PatternType patternType, ItemType itemType, boolean caseSensitive) {
		this.pattern = pattern;
		this.patternType = patternType;
		this.itemType = itemType;
		this.caseSensitive = caseSensitive;
		if(patternType.equals(PatternType.REGULAR_EXPRESSION)) {
			// Compiled once here; an invalid expression throws PatternSyntaxException from the
			// constructor, and case insensitivity is carried by the flag rather than by
			// lowercasing.
			rePattern = Pattern.compile(pattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
		}
	}
	/**
	 * Gets the type of items to filter on.
	 * @return The type of items to filter on.
	 */
	public ItemType getItemType() {
		return itemType;
	}
	/**
	 * Gets the pattern used for filtering.
	 * @return The pattern string.
	 */
	public String getPattern() {
		return pattern;
	}
	/**
	 * Gets the type of the pattern used for filtering.
	 * @return The type of the pattern.
	 */
	public PatternType getPatternType() {
		return patternType;
	}
	/**
	 * Gets a boolean value indicating whether a pattern is case sensitive.
	 * @return <code>true</code> if case-sensitive or <code>false</code> if not.
	 */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	/**
	 * Returns true only when both the item type and the name pattern match, with a regular
	 * expression matching any part of the name.
	 */
	public boolean matches(DirectoryItem dirItem) {
		boolean matches = false;
		if(itemType == ItemType.ANY ||
				(itemType.equals(ItemType.FOLDERS) && dirItem.isDirectory()) ||
				(itemType.equals(ItemType.FILES) && dirItem.isFile()) ||
				(itemType.equals(ItemType.LINKS) && dirItem.isLink())) {
			String name = dirItem.getName();
			if(rePattern != null) {
				Matcher m = rePattern.matcher(name);
				matches = m.find();
			}
			else {
				String p = pattern;
				if(!caseSensitive) {
					// Both sides are lowercased so, for example, pattern "TXT" with ENDS_WITH
					// matches "notes.txt".
					name = name.toLowerCase();
					p = p.toLowerCase();
				}
				switch(patternType) {
					case CONTAINS:
						matches = name.contains(p);
						break;
					case STARTS_WITH:
						matches = name.startsWith(p);
						break;
					case ENDS_WITH:
						matches = name.endsWith(p);
						break;
					default:
						// REGULAR_EXPRESSION never gets here because rePattern is always set for
						// it, so only an unhandled new constant reaches this point.
						throw new RuntimeException();
				}
			}
		}
		return matches;
	}
}
