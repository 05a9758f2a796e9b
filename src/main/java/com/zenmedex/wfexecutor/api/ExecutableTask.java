package com.zenmedex.wfexecutor.api;

import com.zenmedex.wfexecutor.DagExecutionContext;

/**
 * Interface for any task that is executable
 */
public interface ExecutableTask {
    /**
     * Runs the task against the shared DAG context for the given workflow execution id.
     */
    void execute(DagExecutionContext context, String wfExecId);
}
