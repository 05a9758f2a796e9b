/*
 * Callback contract for per-task events in a workflow execution: start, success, failure with its
 * cause, and upload of the task's zipped log with a final status.
 */
package com.zenmedex.wfexecutor.api;

import com.zenmedex.api.messages.WorkflowEnumsOuterClass;

import java.nio.file.Path;

public interface TaskLifecycleNotificationListenable {
    void onStart(String wfExecId, String taskName);

    void onSuccess(String wfExecId, String taskName);

    void onFailure(String wfExecId, String taskName, Throwable throwable);

    void logFileUpload(String wfExecId, String taskName, Path logFileZipPath,
            WorkflowEnumsOuterClass.WFExecStatus status);
}
