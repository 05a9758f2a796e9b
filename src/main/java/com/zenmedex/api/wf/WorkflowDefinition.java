/*
 * A mutable holder of the task list, filled with setTasks as in RunWorkflow; the order in which
 * tasks run comes from each task's dependsOn.
 */
package com.zenmedex.api.wf;

import com.zenmedex.api.wf.tasks.TaskDefinition;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The tasks of a workflow; each names the tasks it depends on.
 */
@Getter
@Setter
public class WorkflowDefinition {
    private List<TaskDefinition> tasks;
}
