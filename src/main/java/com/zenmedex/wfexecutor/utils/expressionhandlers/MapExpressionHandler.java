/*
 * Resolves a dot-separated expression against a map. The leading segments must equal the given
 * prefixes in order, and their concatenation selects the map from the DataSource. The next segment
 * is used as the key.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

import java.util.Map;

public class MapExpressionHandler {

    protected String getReducedValue(DataSource<Map<String, String>> dataSource, String expression, String... prefixes) {
        String[] tokens = expression.split("\\.");
        String reducedValue = null;
        // With prefixes ("wf","in") and "wf.in.name", keyIndex is 2, the map is sourced under
        // "wfin" and the key is "name". Any segments after the key are ignored.
        int keyIndex = prefixes != null ? prefixes.length : 0;
        String combinedPrefix = "";
        // An expression with too few segments to reach the key returns null before the DataSource
        // is called.
        if (tokens.length <= keyIndex) {
            return null;
        }
        if (prefixes != null) {
            for (int i = 0; i < prefixes.length; i++) {
                String prefix = prefixes[i];
                if (prefix.equals(tokens[i])) {
                    combinedPrefix += prefix;
                } else {
                    // A segment that differs from its prefix gives null.
                    return null;
                }
            }
        }
        // With null prefixes, the map is sourced under "" and the first segment is the key.
        Map<String, String> data = dataSource.source(combinedPrefix);
        String keyName = tokens[keyIndex];
        if (data != null) {
            reducedValue = data.get(keyName);
        }
        return reducedValue;
    }
}
