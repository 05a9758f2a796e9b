/*
 * Unit tests for the expression handlers and for PlaceholderReplacer.forClass. They show how
 * prefixes choose a source, how the rest of the expression is resolved against it, and that a
 * missing match gives null.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionHandlersTest {

    @Test
    void mapHandlerLooksUpKeyUnderJoinedPrefixes() {
        Map<String, Map<String, String>> sources = Map.of("inputs", Map.of("name", "alice"), "wfin", Map.of("name", "bob"));
        MapExpressionHandler handler = new MapExpressionHandler();
        // The prefixes are joined without a separator to name the source ("wf" + "in" → "wfin");
        // what follows them in the expression is the key.
        assertEquals("alice", handler.getReducedValue(sources::get, "inputs.name", "inputs"));
        assertEquals("bob", handler.getReducedValue(sources::get, "wf.in.name", "wf", "in"));
        // Prefix "outputs" does not match "inputs.name", so the result is null.
        assertNull(handler.getReducedValue(sources::get, "inputs.name", "outputs"));
        // The prefix matches, but no source is named "other", so the result is also null.
        assertNull(handler.getReducedValue(sources::get, "other.name", "other"));
    }

    @Test
    void jsonHandlerReadsPathFromSourceDocument() {
        Map<String, String> sources = Map.of("user", "{\"result\": {\"id\": 7}, \"user\": {\"name\": \"ann\"}}");
        JsonExpressionHandler handler = new JsonExpressionHandler();
        // When the expression does not start with the prefix, its first segment names the JSON
        // source and the rest is the path: "user" then result.id gives "7".
        assertEquals("7", handler.getReducedValue(sources::get, "user.result.id", "tasks"));
        assertEquals("ann", handler.getReducedValue(sources::get, "user.user.name", "tasks"));
        // Here prefixes "tasks" and "user" both lead the expression, and the path result.id still
        // resolves to "7".
        assertEquals("7", handler.getReducedValue(sources::get, "tasks.user.result.id", "tasks", "user"));
        // An unknown source "other" gives null rather than an exception.
        assertNull(handler.getReducedValue(sources::get, "other.result.id", "tasks"));
    }

    @Test
    void replacerMatchesExactContainerClass() {
        // Lookup is by exact class: String, Map and List each get their own replacer.
        assertTrue(PlaceholderReplacer.forClass(String.class) instanceof PlaceholderReplacer.StringContainerReplacer);
        assertTrue(PlaceholderReplacer.forClass(Map.class) instanceof PlaceholderReplacer.MapContainerReplacer);
        assertTrue(PlaceholderReplacer.forClass(List.class) instanceof PlaceholderReplacer.ListContainerReplacer);
        // HashMap gets null even though it implements Map.
        assertNull(PlaceholderReplacer.forClass(HashMap.class));
    }
}
