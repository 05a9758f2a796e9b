/*
 * Read access to a run's inputs, run and workflow ids, and recorded exception.
 */
package com.zenmedex.wfexecutor;

import java.util.Map;

public interface ExecutionContent {

    public Map<String, String> getInputs();

    public String getWorkflowRunId();

    public Throwable getException();

    public String getWorkflowId();
}
