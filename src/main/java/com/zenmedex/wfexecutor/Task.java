/*
 * One graph node: id, name, type, the command that runs it, and the tasks it waits for; null or
 * empty incomingNodes marks a root.
 */
package com.zenmedex.wfexecutor;

import com.zenmedex.api.wf.tasks.TaskType;
import com.zenmedex.wfexecutor.api.TaskInterface;

import java.util.List;

public class Task {
    String taskID;
    String taskName;
    TaskType taskType;
    TaskInterface taskCommand;
    /**
     * WorkflowExecutor keeps one Task instance per id, so these entries are the same objects held
     * in the Dag's node array.
     */
    List<Task> incomingNodes;

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public TaskInterface getTaskCommand() {
        return taskCommand;
    }

    public void setTaskCommand(TaskInterface taskCommand) {
        this.taskCommand = taskCommand;
    }

    public List<Task> getIncomingNodes() {
        return incomingNodes;
    }

    public void setIncomingNodes(List<Task> incomingNodes) {
        this.incomingNodes = incomingNodes;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
}
