/*
 * Definition of an HTTP call: uri, method, headers and data are resolved before sending. outputs
 * maps names to expressions that later tasks read as ${tasks.ID.outputs.NAME}.
 */
package com.zenmedex.api.wf.tasks;

import com.zenmedex.api.Placeholders;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HttpTaskDefinition extends TaskDefinition {
    @Placeholders
    private String uri;
    @Placeholders
    private String method;
    @Placeholders
    private Map<String, String> headers;
    @Placeholders
    private String data;
    /**
     * Counts total attempts, not extra ones: with 2 and two 500 responses the server sees 2
     * requests and the task fails.
     */
    private int maxRetries;
    /** Output name to expression, resolved once the call is done. */
    private Map<String, String> outputs;

    public HttpTaskDefinition() {
        setType(TaskType.HttpTask);
    }
}
