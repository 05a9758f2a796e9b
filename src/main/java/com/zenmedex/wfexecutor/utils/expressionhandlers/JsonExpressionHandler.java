/*
 * Reads one value out of JSON text using a dot-separated expression. With one prefix argument, the
 * first segment selects the JSON text from the DataSource. With two, the second segment does. The
 * remaining text becomes a JsonPath rooted at "$". Only the number of prefixes matters; their
 * values are never read.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

import com.jayway.jsonpath.JsonPath;

import org.apache.commons.lang3.StringUtils;

public class JsonExpressionHandler {

    protected String getReducedValue(DataSource<String> dataSource, String expression, String... prefix) {
        Object reducedValue = null;
        String[] tokens = expression.split("\\.");
        if (prefix.length == 1) {
            String data = dataSource.source(tokens[0]);
            if (StringUtils.isNoneEmpty(data)) {
                // For example, "task.items[0].id" calls source("task") and reads the path
                // "$.items[0].id".
                String jsonPath = "$" + expression.substring(tokens[0].length());
                reducedValue = JsonPath.parse(data).read(jsonPath);
            }
        }
        if (prefix.length == 2) {
            String data = dataSource.source(tokens[1]);
            if (StringUtils.isNoneEmpty(data)) {
                // Skips the first two segments and the dot between them. For example, "a.b.c.d"
                // calls source("b") and reads "$.c.d".
                String jsonPath = "$" + expression.substring(tokens[0].length() + 1 + tokens[1].length());
                reducedValue = JsonPath.parse(data).read(jsonPath);
            }
        }
        // Non-string results become their toString form. The result is null when the prefix count
        // is not 1 or 2, or when the source text is empty.
        return reducedValue != null ? reducedValue.toString() : null;
    }
}
