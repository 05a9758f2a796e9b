/*
 * Callback contract for start, success and failure of a whole workflow execution.
 */
package com.zenmedex.wfexecutor.api;

import com.zenmedex.wfexecutor.ExecutionContent;

public interface WorkflowLifecycleNotificationListenable {
    void onStart(ExecutionContent content);

    void onSuccess(ExecutionContent content);

    void onFailure(ExecutionContent content);
}
