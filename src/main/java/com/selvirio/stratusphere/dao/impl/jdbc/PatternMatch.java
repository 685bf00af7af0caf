/*
 * Bundles a regex Matcher with the text it matched and that match's start offset. A replacement
 * callback can then turn the Matcher's absolute group positions into offsets within the match
 * string.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import java.util.regex.Matcher;

public class PatternMatch {
    private final Matcher match;
    private final String matchValue;
    private final int start;

    public PatternMatch(Matcher match, String matchValue, int start) {
        this.match = match;
        this.matchValue = matchValue;
        this.start = start;
    }

    /**
     * The matcher is live and advances on the next find, so read its groups only inside the
     * callback.
     */
    public Matcher getMatch() {
        return match;
    }

    public String getMatchValue() {
        return matchValue;
    }

    public int getStart() {
        return start;
    }
}
