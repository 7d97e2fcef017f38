/**
 * Class for scanning an HTML String.
 * This class provides an abstraction for parsing text tokens out of the
 * passed in HTML.
 */
public class SPScanner {
    /**
     * loc is the scan position in str; all searches run on the lower-cased copy, so matching
     * ignores case while returned text keeps the original case.
     */
    protected int loc = 0;
    protected String str = null;
    protected String lowerStr = null;

    public SPScanner(String s) {
        str = s;
        if (str != null) lowerStr = str.toLowerCase();
        loc = 0;
    }

    /**
     * The scan counts as finished when loc is past the last character, which is the marker the
     * scan methods set when a search fails; a null input is finished from the start.
     */
    public boolean isAtEnd() {
        if (str == null) {
            return true;
        }
        else if (str.length() <= loc) {
            return true;
        }

        return false;
    }

    /** scans up to (not including) the passed in string and returns the text before it */
    public String scanUpToString(String match) {
        String retStr = null;

        if (isAtEnd()) {
            return null;
        }

        int newLoc = lowerStr.indexOf(match.toLowerCase(), loc);
        if (newLoc >= 0) {
            retStr = str.substring(loc, newLoc);
            // loc stays on the match, not past it, so a following scanString call is what consumes
            // the match.
            loc = newLoc;
        }
        else {
          loc = str.length();  // flag as parse complete
        }

        return retStr;
    }

    public void scanString(String s) {
        if (isAtEnd()) {
            return;
        }

        int newLoc = lowerStr.indexOf(s.toLowerCase(), loc);
        if (newLoc != -1) {
            // Moves past the match: with loc 0 and "ab" found at 5, loc becomes 7.
            loc = newLoc + s.length();
        }
        else {
            loc = str.length();  // flag as parse complete
        }
    }

    public boolean hasString(String s) {
        if (isAtEnd()) {
            return false;
        }

        // Only looks ahead; loc is not moved.
        int newLoc = lowerStr.indexOf(s.toLowerCase(), loc);

        if (newLoc != -1) {
            return true;
        }
        return false;
    }

    /** returns true if the first string occurs before the second */
    public boolean hasStringBeforeString(String check, String before) {
        if (isAtEnd()) {
            return false;
        }

        int checkLoc = lowerStr.indexOf(check.toLowerCase(), loc);

        if (checkLoc != -1) {
            int beforeLoc = lowerStr.indexOf(before.toLowerCase(), loc);

            // If the second string never occurs, any occurrence of the first counts as coming
            // before it.
            if (beforeLoc == -1) {
                return true;
            }
            else if (checkLoc < beforeLoc) {
                return true;
            }
        }

        return false;
    }

    /**
     * moves the current location up to the matched tag in parameter 1,
     * then advances to the matched tag specified in parameter 2, and returns the intervening text
     * @param fromTag starting parse location
     * @param toTag ending parse location
     * @return the text in between the fromTag and toTag
     */
    public String scanContentsOfTagIntoString(String fromTag, String toTag) {
        if (isAtEnd()) {
            return null;
        }

        // Only the null check matters here: null means fromTag was not found and the scan is
        // finished.
        String newPos = scanUpToString(fromTag);

        if (newPos != null) {
            scanString(fromTag);

            String retStr = scanUpToString(toTag);
            return retStr;
        }
        else {
            return null;
        }
    }
}
