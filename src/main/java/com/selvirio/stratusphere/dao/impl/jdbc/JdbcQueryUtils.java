/*
 * Rewrites SQL text with a regular expression. replacePattern walks each match, keeps the text
 * before the first capture group and appends whatever a callback returns for the rest.
 * adjustQueryForRollup uses it to swap tnt_audit.summaryreport table references for lwl_rollup
 * tables carrying a suffix.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcQueryUtils {
    private static final Pattern ROLLUP_PATTERN = Pattern.compile(".*?(tnt_audit.summaryreport)([a-zA-Z_])+.*?", Pattern.MULTILINE);

    public static String replacePattern(Pattern pattern, String sourceString, Function<PatternMatch, String> patternReplacementFunction) {
        StringBuffer buf = new StringBuffer();
        final Matcher m = pattern.matcher(sourceString);
        while (m.find()) {
            final String match = m.group();
            final int start = m.start();
            // The kept prefix runs from the match start to group 1; the callback output replaces
            // group 1 and everything after it. appendReplacement treats "$" and "\" in that output
            // as group references and escapes.
            m.appendReplacement(buf, match.substring(0, m.start(1) - start) + patternReplacementFunction.apply(new PatternMatch(m, match, start)));
        }
        // appendTail copies the text after the last match, so a string with no matches comes back
        // unchanged.
        return m.appendTail(buf).toString();
    }

    // Rewrites summary report table references to the matching rollup table for the given suffix
    public static String adjustQueryForRollup(String queryString, final String rollupSuffix) {
        return replacePattern(ROLLUP_PATTERN, queryString, new Function<PatternMatch, String>() {
            @Override
            public String apply(PatternMatch input) {
                // Takes the letters and underscores after the table prefix, up to the first other
                // character. Example: "tnt_audit.summaryreport_Process_Stats" with suffix "daily"
                // gives "_process_stats", then "_app_stats", then "lwl_rollup.sr_app_stats_daily".
                String match = input.getMatchValue()
                    .substring(input.getMatch().end(1) - input.getStart(), input.getMatch().end() - input.getStart()).toLowerCase().replace("_process_stats", "_app_stats");
                return "lwl_rollup.sr" + match + "_" + rollupSuffix;
            }
        });
    }
}
