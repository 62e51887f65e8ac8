/*
 * Decides whether a listing entry passes a user filter made of a name pattern, a match mode, an
 * entry type and three flags, and travels in a Parcel so it can be restored. The constructor
 * prepares the name test once: a compiled Pattern for the glob and regex modes, and a lower-cased
 * copy for case-insensitive plain modes. accept applies the type rule first and only then the
 * possibly negated name test.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

final class SearchFilter2 implements Parcelable, EntryFilter {

    private final String pattern;
    private final FilterPatternType matchMode;
    private final FilterItemType targetType;
    private final boolean caseSensitive;

    private boolean negated;
    private boolean acceptOthers;
    private boolean disabled;

    /**
     * Set only for case-insensitive CONTAINS, STARTS_WITH or ENDS_WITH.
     */
    private final String lowerPattern;
    
    /**
     * Set only for EQUALS and REGULAR_EXPRESSION.
     */
    private final Pattern compiledPattern;

    
    public static final Creator<SearchFilter2> CREATOR = new Creator<SearchFilter2>() {
        
        @Override
        public SearchFilter2 createFromParcel(final Parcel source) {
            // Fields are read in the order writeToParcel writes them. Enums travel as ordinals, so
            // reordering either enum changes what a stored filter means.
            String pattern = source.readString();
            FilterPatternType matchMode = FilterPatternType.values()[source.readInt()];
            FilterItemType targetType = FilterItemType.values()[source.readInt()];
            boolean caseSensitive = source.readInt() != 0;
            boolean negated = source.readInt() != 0;
            boolean acceptOthers = source.readInt() != 0;
            boolean disabled = source.readInt() != 0;
            return new SearchFilter2(pattern, matchMode, targetType, caseSensitive, negated, acceptOthers, disabled);
        }
        
        @Override
        public SearchFilter2[] newArray(final int size) {
            return new SearchFilter2[size];
        }
    };


    SearchFilter2(String pattern, FilterPatternType matchMode, FilterItemType targetType, boolean caseSensitive, boolean negated, boolean acceptOthers, boolean disabled) {
        this.pattern = pattern;
        this.matchMode = matchMode;
        this.targetType = targetType;
        this.caseSensitive = caseSensitive;
        this.negated = negated;
        this.acceptOthers = acceptOthers;
        this.disabled = disabled;

        if (matchMode.equals(FilterPatternType.EQUALS)) {
            this.lowerPattern = null;
            // EQUALS treats the pattern as a glob converted by FileUtils.globToRegex, and an
            // invalid expression makes Pattern.compile throw PatternSyntaxException.
            this.compiledPattern = Pattern.compile(FileUtils.globToRegex(pattern), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
        }
        else if (matchMode.equals(FilterPatternType.REGULAR_EXPRESSION)) {
            this.lowerPattern = null;
            this.compiledPattern = Pattern.compile(pattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
        }
        else {
            if (caseSensitive) {
                this.lowerPattern = null;
                this.compiledPattern = null;
            }
            else {
                this.lowerPattern = pattern.toLowerCase();
                this.compiledPattern = null;
            }
        }
    }


    /**
     * Compiled patterns use find, so a regex may match anywhere in the name: log matches
     * catalog.txt. Plain modes compare lower-cased strings when case-insensitive, so ENDS_WITH
     * .TXT accepts a.txt.
     */
    private boolean matchesName(FtpEntry entry) {
        boolean matches;
        String name = entry.getName();
        
        if (compiledPattern != null) {
            matches = compiledPattern.matcher(name).find();
        }
        else {
            String s0 = caseSensitive ? pattern : lowerPattern;
            String s1 = caseSensitive ? name : name.toLowerCase();
            switch (matchMode) {
                case CONTAINS: matches = s1.contains(s0); break;
                case STARTS_WITH: matches = s1.startsWith(s0); break;
                case ENDS_WITH: matches = s1.endsWith(s0); break;
                // Reached only by a mode other than the three plain ones that has no compiled
                // pattern.
                default: throw new RuntimeException();
            }
        }

        return matches;
    }


    boolean isCaseSensitive() {
        return caseSensitive;
    }

    
    @Override
    public boolean accept(FtpEntry entry) {
        boolean accept;
        
        if (disabled) {
            accept = true;
        }
        else {
            if (targetType == FilterItemType.ANY) {
                accept = true;
            }
            else {
                if (targetType.equals(FilterItemType.FOLDERS) && !entry.isDirectory()) {
                    return acceptOthers;
                }
                else if (targetType.equals(FilterItemType.FILES) && !entry.isFile()) {
                    return acceptOthers;
                }
                else if (targetType.equals(FilterItemType.LINKS) && !entry.isLink()) {
                    return acceptOthers;
                }
                else {
                    accept = true;
                }
            }
            
            if (accept) {
                boolean matches = matchesName(entry);
                accept = negated ? !matches : matches;
            }
        }
        
        return accept;
    }
    
    
    boolean isDisabled() {
        return disabled;
    }
    
    
    FilterItemType getTargetType() {
        return targetType;
    }
    
    
    boolean isNegated() {
        return negated;
    }

    
    @Override
    public int describeContents() {
        return 0;
    }
    
    
    boolean isAcceptOthers() {
        return acceptOthers;
    }
    
    
    String getPattern() {
        return pattern;
    }
    
    
    FilterPatternType getMatchMode() {
        return matchMode;
    }
    
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pattern);
        dest.writeInt(matchMode.ordinal());
        dest.writeInt(targetType.ordinal());
        dest.writeInt(caseSensitive ? 1 : 0);
        dest.writeInt(negated ? 1 : 0);
        dest.writeInt(acceptOthers ? 1 : 0);
        dest.writeInt(disabled ? 1 : 0);
    }
}
