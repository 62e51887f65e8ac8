/*
 * Decides whether an entry matches a search, first by item kind and then by name. The constructor
 * prepares the matcher once: EQUALS turns the glob into a regex, REGULAR_EXPRESSION compiles the
 * text as is, and the plain modes keep lowercased text when case-insensitive. accept then runs the
 * compiled pattern with find, or does a contains, starts-with or ends-with test on the name. An
 * invalid regular expression makes Pattern.compile throw from the constructor.
 */
package com.melvenia.ftpclientlibrary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchFilter implements EntryFilter {
    private final String searchText;
    private final FilterPatternType matchType;
    private final FilterItemType objectType;
    private boolean caseSensitive;
    private String lowerCaseText;
    private Pattern pattern;

    SearchFilter(String searchText, FilterPatternType matchType, FilterItemType objectType, boolean caseSensitive) {
        this.searchText = searchText;
        this.matchType = matchType;
        this.objectType = objectType;
        this.caseSensitive = caseSensitive;

        if (matchType.equals(FilterPatternType.EQUALS)) {
            // Matched with find, so a match anywhere in the name counts unless the produced regex
            // is anchored.
            pattern = Pattern.compile(FileUtils.globToRegex(searchText),
                    !caseSensitive ? Pattern.CASE_INSENSITIVE : 0);
        }
        else if (matchType.equals(FilterPatternType.REGULAR_EXPRESSION)) {
            pattern = Pattern.compile(searchText, !caseSensitive ? Pattern.CASE_INSENSITIVE : 0);
        }
        else if (!caseSensitive) {
            lowerCaseText = searchText.toLowerCase();
        }
    }

    @Override
    public boolean accept(FtpEntry entry) {
        boolean objectTypeAccepted = false;
        switch (objectType) {
            case FOLDERS:
                objectTypeAccepted = entry.isDirectory();
                break;
            case FILES:
                objectTypeAccepted = entry.isFile();
                break;
            case LINKS:
                objectTypeAccepted = entry.isLink();
                break;
            case ANY:
                objectTypeAccepted = true;
                break;
            // A kind outside the four listed throws instead of being rejected.
            default:
                throw new RuntimeException();
        }

        if (!objectTypeAccepted) {
            return false;
        }

        boolean resultVar = false;

        String name = entry.getName();
        if (pattern != null) {
            Matcher matcher = pattern.matcher(name);
            resultVar = matcher.find();
        }
        else {
            String pattern;
            if (caseSensitive) {
                pattern = searchText;
            }
            else {
                pattern = lowerCaseText;
                // Lowers the name to match lowerCaseText; e.g. "Report.PDF" with ends-with "pdf"
                // matches.
                name = name.toLowerCase();
            }

            switch (matchType) {
                case CONTAINS:
                    resultVar = name.contains(pattern);
                    break;
                case STARTS_WITH:
                    resultVar = name.startsWith(pattern);
                    break;
                case ENDS_WITH:
                    resultVar = name.endsWith(pattern);
                    break;
                // EQUALS and REGULAR_EXPRESSION never get here because the constructor set a
                // pattern for them.
                default:
                    throw new RuntimeException();
            }
        }

        return resultVar;
    }
}
