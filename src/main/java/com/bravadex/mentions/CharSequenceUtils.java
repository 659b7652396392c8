/*
 * Each helper turns both sequences into Strings and hands the work to the matching String method,
 * so the returned index, the -1 on no match and the handling of an out-of-range start all follow
 * String's rules.
 */
package com.bravadex.mentions;

/**
 * Package-private CharSequence helpers for StringUtils; the callers have already checked for null.
 */
class CharSequenceUtils {

    static int indexOf(final CharSequence cs, final CharSequence searchChar, final int start) {
        return cs.toString().indexOf(searchChar.toString(), start);
    }

    static int lastIndexOf(final CharSequence cs, final CharSequence searchChar, final int start) {
        return cs.toString().lastIndexOf(searchChar.toString(), start);
    }

    static boolean regionMatches(final CharSequence cs, final boolean ignoreCase, final int thisStart,
            final CharSequence substring, final int start, final int length) {
        // String.regionMatches answers false rather than throwing when a start is negative or
        // either region runs past the end of its string.
        return cs.toString().regionMatches(ignoreCase, thisStart, substring.toString(), start, length);
    }
}
