/*
 * Holds the state of one workflow run and moves it forward from task completion callbacks.
 * WorkflowExecutor builds it with shared env vars, inputs and listener, sets the dag and ids, then
 * starts the root tasks. Each completion arrives through notifyComplete, which marks the task id
 * done and forwards success or failure to the task listener. On success it starts every waiting
 * task whose incoming tasks are now all complete, passing this context to its command. A failure
 * starts nothing further from that task and leaves the exception and success flag for
 * WorkflowExecutor to read.
 */
package com.zenmedex.wfexecutor;

import com.zenmedex.api.messages.WorkflowEnumsOuterClass;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.api.TaskLifecycleNotificationListenable;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DagExecutionContext implements ExecutionContent {
    private static final Logger LOGGER = LoggerFactory.getLogger(DagExecutionContext.class);
    /**
     * Completion flags keyed by task id despite the name; null until the first notifyComplete, and
     * entries are only ever set to true, so a missing key means not yet complete.
     */
    private Map<String, Boolean> execStatusByTaskName;
    private Dag dag;
    private String workflowRunId;
    private String workflowId;
    private Throwable exception;
    /**
     * Null unless a failing notification assigned it; WorkflowExecutor treats null as success.
     */
    private Boolean workflowSucceeded;
    private final Map<String, String> wfEnvVars;
    private final Map<String, String> inputs;
    private final Map<String, WorkflowVariables> workflowExecutionVariables;
    private final Map<String, TaskExecutionResponse> taskResponseMap;
    private final TaskLifecycleNotificationListenable taskCompletionNotification;

    /**
     * WorkflowExecutor context keeper
     *
     * @param wfEnvVars                   workflow environment vars
     * @param inputs                      all those inputs provided for the workflow
     * @param workflowExecutionVariables  workflow execution variables
     * @param taskCompletionNotification  task lifecycle notification listener
     */
    public DagExecutionContext(Map<String, String> wfEnvVars, Map<String, String> inputs, Map<String, WorkflowVariables> workflowExecutionVariables, TaskLifecycleNotificationListenable taskCompletionNotification) {
        this.wfEnvVars = wfEnvVars;
        this.workflowExecutionVariables = workflowExecutionVariables;
        this.taskCompletionNotification = taskCompletionNotification;
        this.taskResponseMap = new HashMap<>();
        this.inputs = inputs;
    }

    public Map<String, Boolean> getExecStatusByTaskName() {
        return execStatusByTaskName;
    }

    /**
     * @return the workflow environment vars passed in during initialization
     */
    public Map<String, String> getWfEnvVars() {
        return wfEnvVars;
    }

    /**
     * @return all inputs needed to run a given workflow
     */
    @Override
    public Map<String, String> getInputs() {
        return inputs;
    }

    /**
     * Puts into the same map object given to the constructor, so whoever holds that map sees the
     * new entry; returns this for chaining.
     */
    public DagExecutionContext addInput(String input, String value) {
        this.inputs.put(input, value);
        return this;
    }

    public Dag getDag() {
        return dag;
    }

    public Map<String, TaskExecutionResponse> getTaskResponseMap() {
        return taskResponseMap;
    }

    public DagExecutionContext setDag(Dag dag) {
        this.dag = dag;
        return this;
    }

    @Override
    public String getWorkflowRunId() {
        return workflowRunId;
    }

    public DagExecutionContext setWorkflowRunId(String workflowRunId) {
        this.workflowRunId = workflowRunId;
        return this;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    public Boolean getWorkflowSucceeded() {
        return workflowSucceeded;
    }

    public Map<String, WorkflowVariables> getWorkflowExecutionVariables() {
        return workflowExecutionVariables;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String getWorkflowId() {
        return workflowId;
    }

    public DagExecutionContext setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
        return this;
    }

    /**
     * callback notified by {@link com.zenmedex.wfexecutor.api.TaskInterface} implementors
     *
     * @param taskId the task id
     * @param taskName the task name
     * @param log logs
     * @param error any exception thrown
     * @param succeeded pass or fail semantics
     * @param logFile the task log location locally.
     */
    public void notifyComplete(String taskId, String taskName, String log, Throwable error, boolean succeeded, Path logFile) {
        LOGGER.info("Notified completion of {}-{}, succeeded {}", taskId, taskName, succeeded);
        if (error != null) {
            this.exception = error;
        }
        // Success needs both conditions: succeeded=true with a non-null error still takes the
        // failure branch.
        if (error == null && succeeded) {
            this.taskCompletionNotification.onSuccess(taskId, taskName);
            this.taskCompletionNotification.logFileUpload(taskId, taskName, logFile, WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_SUCCESS);
        } else {
            this.taskCompletionNotification.onFailure(taskId, taskName, error);
            this.taskCompletionNotification.logFileUpload(taskId, taskName, logFile, WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_FAILED);
        }

        if (execStatusByTaskName == null) {
            execStatusByTaskName = new HashMap<>();
        }
        execStatusByTaskName.put(taskId, true); //Declare completion even on error
        
        // On failure a null error keeps the previous exception, and workflowSucceeded takes the
        // caller's flag; succeeded=true with an error leaves it true, but the stored exception
        // still makes the run fail. No downstream task is started from this branch.
        if (error != null || !succeeded) {
            this.exception = Optional.ofNullable(error).orElse(this.exception);
            this.workflowSucceeded = succeeded;
        } else {
            // Candidates are tasks with incoming nodes that are not yet marked complete, and only
            // an incoming node equal to the just-finished id can trigger one. Example: C depends
            // on A and B; A finishing finds B unmarked and waits, B finishing finds both true and
            // starts C.
            Arrays.stream(this.dag.getNodes())
                    .filter(task -> task.getIncomingNodes() != null && !task.getIncomingNodes().isEmpty()
                            && !Optional.ofNullable(execStatusByTaskName.get(task.getTaskID())).orElse(false))
                    .forEach(task-> {
                        for (Task dependentVtx: task.getIncomingNodes()) {
                            if (taskId.equals(dependentVtx.getTaskID())
                                    && !Optional.ofNullable(execStatusByTaskName.get(task.getTaskID())).orElse(false)) {
                                if (checkDependentsComplete(execStatusByTaskName, task)) {
                                    this.taskCompletionNotification.onStart(task.getTaskID(), task.getTaskName());
                                    // Runs the downstream command on the thread that called
                                    // notifyComplete, with this same context, so the launch nests
                                    // inside the upstream task's callback.
                                    task.getTaskCommand().execute(this);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * True when every incoming task id maps to true; a missing entry counts as incomplete. An
     * empty list gives true, though callers only pass tasks that have incoming nodes.
     */
    private boolean checkDependentsComplete(Map<String, Boolean> execStatus, Task nextVtxToExecute) {
        return !nextVtxToExecute.getIncomingNodes().stream().anyMatch(task ->
                !Optional.ofNullable(execStatus.get(task.getTaskID())).orElse(false));
    }
}
