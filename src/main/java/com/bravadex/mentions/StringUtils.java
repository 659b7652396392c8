/*
 * Package-private string helpers that accept null: containment, equality, blankness, prefix tests,
 * last-index search and substring extraction. Null inputs give false, -1, null or the input itself
 * instead of an exception. Searching and prefix matching go through CharSequenceUtils. When either
 * argument to equals is not a String, equals compares characters with the private regionMatches.
 */
package com.bravadex.mentions;

class StringUtils {

    private static final int INDEX_NOT_FOUND = -1;
    private static final String EMPTY = "";

    /**
     * Returns false if either argument is null. Otherwise it is true when CharSequenceUtils finds
     * searchSeq at any index from 0 upward.
     */
    static boolean contains(final CharSequence seq, final CharSequence searchSeq) {
        if (seq == null || searchSeq == null) {
            return false;
        }
        return CharSequenceUtils.indexOf(seq, searchSeq, 0) >= 0;
    }


    /**
     * The identity check comes first, so two nulls are equal. A non-String pair must match in
     * length and then character by character, case-sensitively. For example, a StringBuilder
     * holding "ab" equals the String "ab".
     */
    static boolean equals(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        }
        if (cs1 == null || cs2 == null) {
            return false;
        }
        if (cs1 instanceof String && cs2 instanceof String) {
            return cs1.equals(cs2);
        }
        return cs1.length() == cs2.length() && regionMatches(cs1, false, 0, cs2, 0, cs1.length());
    }


    /**
     * True for null, for empty input and for input made only of whitespace. For example, " \t" is
     * blank and " a" is not.
     */
    static boolean isBlank(final CharSequence cs) {
        if (cs != null) {
            final int strLen = cs.length();
            if (strLen != 0) {
                for (int i = 0; i < strLen; i++) {
                    if (!Character.isWhitespace(cs.charAt(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    static boolean isNotBlank(final CharSequence cs) {
        return !isBlank(cs);
    }

    static int lastIndexOf(final CharSequence seq, final CharSequence searchSeq) {
        if (seq == null || searchSeq == null) {
            return INDEX_NOT_FOUND;
        }
        // The search starts at seq.length(), so the whole sequence is searched from the end.
        return CharSequenceUtils.lastIndexOf(seq, searchSeq, seq.length());
    }

    /**
     * Bounds are not checked, so the caller must make sure both ranges fit or charAt throws. With
     * ignoreCase both the upper-case and lower-case forms are compared, because some characters
     * match in only one of them.
     */
    private static boolean regionMatches(final CharSequence cs, final boolean ignoreCase,
            final int thisStart, final CharSequence substring, final int start, final int length) {
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        }
        int index1 = thisStart;
        int index2 = start;
        int tmpLen = length;

        while (tmpLen-- > 0) {
            final char c1 = cs.charAt(index1++);
            final char c2 = substring.charAt(index2++);

            if (c1 == c2) {
                continue;
            }

            if (!ignoreCase) {
                return false;
            }
            if (Character.toUpperCase(c1) != Character.toUpperCase(c2) &&
                    Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                return false;
            }
        }

        return true;
    }

    static boolean startsWith(final CharSequence str, final CharSequence prefix) {
        return startsWith(str, prefix, false);
    }

    private static boolean startsWith(final CharSequence str, final CharSequence prefix, final boolean ignoreCase) {
        // Two nulls count as a match, and a single null does not.
        if (str == null || prefix == null) {
            return (str == null && prefix == null);
        }
        if (prefix.length() > str.length()) {
            return false;
        }
        return CharSequenceUtils.regionMatches(str, ignoreCase, 0, prefix, 0, prefix.length());
    }


    /**
     * Negative indexes count back from the end; the result is then clamped to the string. For
     * example, ("hello", -3, -1) becomes (2, 4), which gives "ll". ("abc", -10, 2) becomes start
     * -7, which is clamped to 0 and gives "ab".
     */
    static String substring(final String str, int start, int end) {
        if (str == null) {
            return null;
        }
        if (end < 0) {
            end += str.length();
        }
        if (start < 0) {
            start += str.length();
        }
        if (end > str.length()) {
            end = str.length();
        }
        // The start>end check runs before clamping, so a crossed range always returns "".
        if (start > end) {
            return EMPTY;
        }

        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        return str.substring(start, end);
    }

    /**
     * Null or empty str is returned as it is. An empty separator, a missing separator or a
     * separator at the very end gives "". For example, ("a.b.c", ".") finds pos 3 and returns "c".
     */
    static String substringAfterLast(final String str, final String separator) {
        if (isEmpty(str)) {
            return str;
        }
        if (isEmpty(separator)) {
            return EMPTY;
        }
        final int pos = str.lastIndexOf(separator);
        if (pos == INDEX_NOT_FOUND || pos == str.length() - separator.length()) {
            return EMPTY;
        }
        return str.substring(pos + separator.length());
    }


}
