/*
 * Decides which directory items pass a user filter, and can travel between components as a
 * Parcelable. matches passes everything when disabled, answers keepOthers for items of the wrong
 * kind, and only checks the names of the rest, with invertPattern flipping that check's outcome. A
 * regular-expression pattern is compiled once in the constructor; the other pattern types compare
 * lowercased copies of pattern and name unless the filter is case-sensitive.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class BrowserFilter implements DirectoryItemFilter, Parcelable {

    /**
     * Reads values in the same order writeToParcel writes them; enums travel as ordinals and
     * booleans as ints, where any non-zero int is true.
     */
    public static final Parcelable.Creator<BrowserFilter> CREATOR = new Parcelable.Creator<BrowserFilter>() {
        public BrowserFilter createFromParcel(final Parcel in) {
            return new BrowserFilter(in.readString(), FilterPatternType.values()[in.readInt()], FilterItemType.values()[in.readInt()], in.readInt()==0 ? false : true, in.readInt()==0 ? false : true, in.readInt()==0 ? false : true, in.readInt()==0 ? false : true);
        }

        public BrowserFilter[] newArray(final int size) {
            return new BrowserFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {

        out.writeString(this.pattern);
        // Ordinals are stored, so both sides must share the same enum constant order.
        out.writeInt(patternType.ordinal());
        out.writeInt(itemType.ordinal());
        out.writeInt(caseSensitive ? 1 : 0);
        out.writeInt(invertPattern ? 1 : 0);
        out.writeInt(keepOthers ? 1 : 0);
        out.writeInt(disable ? 1 : 0);
    }

	private final String pattern;
	private final FilterPatternType patternType;
	private final FilterItemType itemType;
	private final boolean caseSensitive;
	private boolean invertPattern;
	private boolean keepOthers;
	private boolean disable;
	/**
	 * Compiled only for REGULAR_EXPRESSION and null otherwise; check uses whether it is null to
	 * choose regex matching.
	 */
	private Pattern rePattern;

	public BrowserFilter(final String pattern, final FilterPatternType patternType, final FilterItemType itemType, final boolean caseSensitive, final boolean invertPattern, final boolean keepOthers, final boolean disable) throws PatternSyntaxException {

		this.pattern = pattern;
		this.patternType = patternType;
		this.itemType = itemType;
		this.caseSensitive = caseSensitive;
		this.invertPattern = invertPattern;
		this.keepOthers = keepOthers;
		this.disable = disable;

		// An invalid regular expression throws PatternSyntaxException here, including when a
		// filter is rebuilt from a parcel.
		if(patternType.equals(FilterPatternType.REGULAR_EXPRESSION))
			this.rePattern = Pattern.compile(pattern, (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE));
	}


	public boolean getCaseSensitive() {

		return caseSensitive;
	}


	public boolean getDisable() {

		return disable;
	}


	public FilterItemType getItemType() {

		return itemType;
	}


	public boolean getInvertPattern() {

		return invertPattern;
	}


	public boolean getKeepOthers() {

		return keepOthers;
	}


	public String getPattern() {

		return pattern;
	}


	public FilterPatternType getPatternType() {

		return patternType;
	}


	@Override
    public boolean matches(final DirectoryItem directoryItem) {

        if(disable)
            return true;

        // Example: with itemType FOLDERS and keepOthers true, a plain file passes without its name
        // being checked, while a folder must still match the pattern.
        if(itemType != FilterItemType.ANY) {

	        if(itemType.equals(FilterItemType.FOLDERS) && !directoryItem.isDirectory())
                return keepOthers;

			if(itemType.equals(FilterItemType.FILES) && !directoryItem.isFile())
                return keepOthers;

			if(itemType.equals(FilterItemType.LINKS) && !directoryItem.isLink())
                return keepOthers;
        }

        boolean matches = check(directoryItem);

        // invertPattern flips only the name check, never the keepOthers result above.
        return invertPattern ? !matches : matches;
    }


	private boolean check(final DirectoryItem directoryItem) {

        final String name = directoryItem.getName();

        if(rePattern != null) {	// case sensitivity is already handled by the instantiated Pattern object
	        // find succeeds on a match anywhere in the name, so pattern txt matches notes.txt.bak
	        // unless anchored with ^ or $.
	        return rePattern.matcher(name).find();
        } else {
            String filter = pattern;

            String filename = name;

	        // Example: pattern IMG, not case-sensitive, with STARTS_WITH compares img against
	        // img_01.jpg and matches.
	        if(!caseSensitive) {	// case insensitive
		        filter = filter.toLowerCase();
		        filename = filename.toLowerCase();
	        }

	        switch(patternType) {
	        	case CONTAINS:
			        return filename.contains(filter);
	        	case STARTS_WITH:
			        return filename.startsWith(filter);
	        	case ENDS_WITH:
			        return filename.endsWith(filter);
	        }

	        // Reached only for a pattern type the switch above has no case for.
	        throw new RuntimeException();
        }
    }
}
