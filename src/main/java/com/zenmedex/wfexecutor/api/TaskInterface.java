/*
 * Single entry point by which a task runs against a shared DAG execution context.
 */
package com.zenmedex.wfexecutor.api;

import com.zenmedex.wfexecutor.DagExecutionContext;

public interface TaskInterface {
    void execute(DagExecutionContext context);
}
